/*
 * Turns a location into an address for a caller-supplied ResultReceiver. Each intent carries the
 * location and the receiver. The geocoder is asked for one result, and the outcome goes back under
 * a single result key, either as code 0 with an AddressInfo parcel or as code 1 with an error
 * string. The receiver must therefore check the code before reading the bundle.
 */
package com.lorverex.billsapp.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.storage.PreferenceStore;

/**
 * Asynchronously handles an intent using a worker thread. Receives a ResultReceiver object and a
 * location through an intent. Tries to fetch the address for the location using a Geocoder and
 * sends the result to the ResultReceiver.
 */
public class FetchAddressIntentService extends IntentService {
    private PreferenceStore preferences;
    /**
     * Replaced from each incoming intent, then used by both send helpers to deliver that intent's
     * result.
     */
    protected ResultReceiver resultReceiver;

    private void sendAddressResult(int code, AddressInfo result) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.lorverex.billsapp.services.FetchAddressIntentService.RESULT_DATA_KEY", result);
        resultReceiver.send(code, bundle);
    }
    private void sendMessageResult(int code, String result) {
        Bundle bundle = new Bundle();
        bundle.putString("com.lorverex.billsapp.services.FetchAddressIntentService.RESULT_DATA_KEY", result);
        resultReceiver.send(code, bundle);
    }

    public class AddressInfo implements Parcelable {

        String addressLines;
        String subLocality;
        String locality;
        String adminArea;
        String postalCode;

        /**
         * Reads the five strings back in the order writeToParcel writes them; changing either
         * order swaps fields.
         */
        public AddressInfo(Parcel in) {
            String[] data = new String[5];
            in.readStringArray(data);
            addressLines = data[0];
            subLocality = data[1];
            locality = data[2];
            adminArea = data[3];
            postalCode = data[4];
        }

        public AddressInfo(String addressLines, String subLocality, String locality, String adminArea, String postalCode) {
            this.addressLines = addressLines;
            this.subLocality = subLocality;
            this.locality = locality;
            this.adminArea = adminArea;
            this.postalCode = postalCode;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringArray(new String[] {this.addressLines, this.subLocality, this.locality, this.adminArea, this.postalCode});
        }

        protected final Creator creator = new Creator() {
            @Override
            public AddressInfo createFromParcel(Parcel in) {
                return new AddressInfo(in);
            }

            @Override
            public AddressInfo[] newArray(int size) {
                return new AddressInfo[size];
            }
        };
    }

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String errorMessage = "";
        preferences = PreferenceStore.getInstance(this);
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());

        Location location = intent.getParcelableExtra("com.lorverex.billsapp.services.FetchAddressIntentService.LOCATION_DATA_EXTRA");
        resultReceiver = intent.getParcelableExtra("com.lorverex.billsapp.services.FetchAddressIntentService.RECEIVER");

        List<android.location.Address> addresses = null;
        try {
            // Asks for at most one address, so only the first match is ever used.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException ioException) {
            errorMessage = "Service not available";
            Log.e("FetchAddressService", errorMessage, ioException);
        } catch (IllegalArgumentException illegalArgumentException) {
            errorMessage = "Invalid longitude and latitude";
            Log.e("FetchAddressService", errorMessage + ". Latitude = " + location.getLatitude() + ", Longitude = " + location.getLongitude(), illegalArgumentException);
        }

        // Handle case where no address was found.
        if (addresses == null || addresses.size()  == 0) {
            if (errorMessage.isEmpty()) {
                errorMessage = "No address found";
                Log.e("FetchAddressService", errorMessage);
            }
            sendMessageResult(1, errorMessage);
        } else {
            Address address = addresses.get(0);
            String codeWord = "";
            ArrayList<String> addressFragments = new ArrayList<String>();
            // Fetch the address lines using getAddressLine,
            // join them, and send them to the receiver.
            String readableAddress = "";
            // getMaxAddressLineIndex is inclusive, hence the <= bound.
            for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                // Strips every non-digit character. A line left with exactly six digits becomes
                // the code word sent as postalCode; for example, "MG Road, Bengaluru 560001"
                // leaves 560001. A later matching line overwrites an earlier one.
                String plusCode = address.getAddressLine(i).replaceAll("\\D+","");
                if (plusCode.length() == 6) {
                    codeWord = plusCode;
                }
                addressFragments.add(address.getAddressLine(i));
            }
            int x = addressFragments.size();
            // With fewer than three lines the address is reported as code 1. For four lines a, b,
            // c, d, the third line c becomes the sub-locality, addressLines becomes "a,b," with a
            // trailing comma, and the last line d is not sent.
            if (x > 2) {
                readableAddress = (String) addressFragments.get(x-2);
                String addressLines = "";

                for(int i = 0; i < (x-2); i++) {
                    addressLines = addressLines.concat((String) addressFragments.get(i) + ",");
                }
                /// send address components
                sendAddressResult(0, new AddressInfo(addressLines, readableAddress, address.getLocality(), address.getAdminArea(), codeWord));
            } else {
                errorMessage = "Couldn't compile address properly";
                sendMessageResult(1, errorMessage);
            }
        }
    }
}
