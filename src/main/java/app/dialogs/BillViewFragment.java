/*
 * Shows a preview of the chosen bill format in a WebView, filled with the selected profile's
 * details. onCreate reads the bill type from the arguments and prepares a spinner, and
 * onCreateView sets up the WebView and the two buttons. Each onResume looks up the format and
 * profile by the keys stored in preferences and, if both are found, shows the spinner and calls
 * loadBillPage. loadBillPage turns three JSON objects into quoted JavaScript strings, installs a
 * client that passes them to the page once it finishes loading, and then loads the page. The
 * spinner is dismissed after that injection, or in onPause.
 */
package app.dialogs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.ViewFormatActivity;
import com.lorverex.billsapp.activities.ViewProfileActivity;

import java.io.File;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.model.InvoiceFormat;
import app.model.InvoiceTemplate2;
import app.model.ProfileDetails;
import app.storage.FormatInfo;
import app.storage.PreferenceStore;
import app.storage.ProfileStore;
import app.util.AppUtils;

public class BillViewFragment extends Fragment {

    private WebView webView;
    private ProgressDialog progressDialog;
    /**
     * Set in onResume and kept across resumes; if the stored preference keys are empty, the values
     * from an earlier resume stay in place.
     */
    private InvoiceTemplate2 billSettings;
    private ProfileDetails profile;
    private PreferenceStore preferences;

    /**
     * Stays 0 when the fragment has no arguments, and becomes 1 when the arguments lack "type".
     * Type 2 picks the proforma title and type 3 swaps the seller and purchaser data.
     */
    private int billType;

    /**
     * Doubles every backslash, so a\b becomes a\\b and the page's JavaScript parser reads the text
     * back as a\b. The pattern and the replacement are regex and replacement strings, which is why
     * they carry twice as many backslashes.
     */
    private String escapeBackslashes(String str) {
        if (str != null) {
            return str.replaceAll("\\\\", "\\\\\\\\");
        }
        return null;
    }

    /**
     * The View argument is unused; it only lets this method serve as an OnClickListener reference.
     * REORDER_TO_FRONT brings an existing instance of the activity forward instead of stacking a
     * new one.
     */
    private void openFormatActivity(View v) {
        Intent intent = new Intent(getContext(), ViewFormatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void openProfileActivity(View v) {
        Intent intent = new Intent(getContext(), ViewProfileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Backslashes must be doubled before each quote is escaped; in the other order, the backslash
     * added before a quote would be doubled too and the quote left bare. For example it's becomes
     * 'it\'s', a valid single-quoted JavaScript literal.
     */
    private void loadBillPage() {
        String bill_layout = escapeBackslashes(buildBillLayout().toString());
        bill_layout = "'" + bill_layout.replaceAll("'", "\\\\'") + "'";

        String format = escapeBackslashes(buildFormatJson().toString());
        format = "'" + format.replaceAll("'", "\\\\'") + "'";

        String detail = escapeBackslashes(buildPartiesJson().toString());
        detail = "'" + detail.replaceAll("'", "\\\\'") + "'";

        String finalBill_layout = bill_layout;
        String finalFormat = format;
        String finalDetail = detail;
        // The client is installed before loadUrl so that onPageFinished fires for this load;
        // injecting before the page exists would call functions that are not yet defined.
        webView.setWebViewClient(new WebViewClient() {
            private void injectBillScripts(String bill_layout, String detail, String format) {
                // The calls run in order, all on the same WebView. setBillLayout receives the
                // format JSON, setSellerPurchaserDetail the parties JSON, and setBillFormat2 the
                // bill layout JSON.
                String s = "javascript:setBillLayout(" + format + ")";
                webView.loadUrl(s);

                s = "javascript:setSellerPurchaserDetail(" + detail + ")";
                webView.loadUrl(s);

                s = "javascript:setBillFormat2(" + bill_layout + ")";
                webView.loadUrl(s);

                webView.loadUrl("javascript:setLanguage()");
                progressDialog.dismiss();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // post defers the injection until after the current callback returns, on the UI
                // thread that owns the WebView.
                webView.post(() -> {
                    injectBillScripts(finalBill_layout, finalDetail, finalFormat);
                });
            }
        });

        String billTypeName = billSettings.getFormatType().toLowerCase();
        String path = getString(R.string.preview_page, billTypeName);
        webView.loadUrl(path);
    }

    /**
     * The type goes into the arguments Bundle rather than a field, so it is still there when the
     * system recreates the fragment.
     */
    public static BillViewFragment newInstance(int type) {
        Bundle args = new Bundle();
        BillViewFragment fragment = new BillViewFragment();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Any exception here leaves invoiceFormat null, or only partly filled if the failure comes
     * after construction, so the method can return null.
     */
    private JSONObject buildBillLayout() {
        InvoiceFormat invoiceFormat = null;
        try {
            String title = billSettings.getFormatType();
            String logo = billSettings.getLogoUri();
            if (logo != null && !logo.isEmpty()) {
                logo = "file://" + getContext().getFilesDir().getAbsoluteFile() + "/logoDir/" + logo;
            }
            JSONArray customitems = billSettings.getCustomItems();
            invoiceFormat = new InvoiceFormat(title, logo, null, customitems);

            File dir = getContext().getFilesDir();
            File file = new File(dir, "signature.png");
            boolean uploadsign = preferences.getBoolean(getString(R.string.preference_key_signature), false);
            // The signature is added only when the file exists and the preference is on; the
            // preference defaults to false.
            if (file.exists() && uploadsign) {
                // nextInt(7000000) gives 0 to 6999999, so the key ranges from 1000000 to 7999999.
                // A new query string on each build changes the URL, so the WebView does not reuse
                // a cached copy of an older signature.
                String cachekey = "?cachekey=" + (new Random().nextInt(7000000) + 1000000);
                invoiceFormat.setSignUri("file://" + getContext().getFilesDir().getAbsoluteFile() + "/signature.png" + cachekey);
            }
        } catch (Exception e) {
            if (AppUtils.debugMode) { e.printStackTrace(); }
        }
        return invoiceFormat != null ? invoiceFormat.toJson() : null;
    }

    private JSONObject buildFormatJson() {
        String[] bheaders = getResources().getStringArray(R.array.bill_headers);
        String[] pheaders = getResources().getStringArray(R.array.proforma_headers);
        int bno = preferences.getInt(getString(R.string.preference_key_bill_header), 0);
        String bill_header = preferences.getString(getString(R.string.preference_key_bill_header_custom), null);
        // An index inside the array picks a preset header; any other value, such as -1 or the
        // array length, keeps the custom text, which is null if none was saved.
        if (bno >= 0 && bno < bheaders.length) {
            bill_header = bheaders[bno];
        }
        int pno = preferences.getInt(getString(R.string.preference_key_proforma_header), 0);
        String proforma_header = preferences.getString(getString(R.string.preference_key_proforma_header_custom), null);
        if (pno >= 0 && pno < pheaders.length) {
            proforma_header = pheaders[pno];
        }
        JSONObject format = new JSONObject();
        try {
            format.put("version", 1);
            // Only type 2 (an estimate) uses the proforma header. Every other value, including 0
            // and 3, uses the bill header.
            if (billType != 2) {
                format.put("title", bill_header);
            } else {
                format.put("title", proforma_header);
            }
            // The trailing colon is added here, so the page receives a label such as "TIN:" as it
            // stands.
            String tin_prefix = AppUtils.getTaxIdLabel(getContext()) + ":";
            format.put("tin_prefix", tin_prefix);
        } catch (Exception e) {
            if (AppUtils.debugMode) { e.printStackTrace(); }
        }
        return format;
    }

    private JSONObject buildPartiesJson() {
        // When profile is null, both blocks are skipped and an empty object {} is returned.
        JSONObject json = new JSONObject(); // overall json object
        JSONArray sellerDetails = new JSONArray();
        JSONArray purchaserDetails = new JSONArray();
        JSONObject seller = new JSONObject();
        JSONObject purchaser = new JSONObject();

        String firmname = null;
        String address1 = null;
        String address2 = null;
        String city = null;
        String state = null;
        String pincode = null;
        String tin = null;
        String email = null;
        String phone2 = null;
        String header = null;
        String footer = null;
        JSONArray customitems = null;

        if (profile != null) {
            firmname = profile.getFirmName();
            address1 = profile.getAddress1();
            address2 = profile.getAddress2();
            city = profile.getCity();
            state = profile.getState();
            pincode = profile.getPincode();
            tin = profile.getTin();
            email = profile.getEmail();
            phone2 = profile.getPhone2();
            header = profile.getHeader();
            footer = profile.getFooter();
            customitems = profile.getCustomItems();
        }

        // Seller and purchaser each have their own try, so a JSONException in one block does not
        // stop the other. On Android, put with a null value removes the key, so profile fields
        // that are null are simply left out.
        try {
            if (profile != null) {
                // type 3 shows placeholder seller data
                if (3 == billType) {
                    seller.put("firmname", "Seller Name");
                    seller.put("address1", "Seller Address");
                } else {
                    seller.put("firmname", firmname);
                    seller.put("address1", address1);
                    seller.put("address2", address2);
                    seller.put("city", city);
                    seller.put("state", state);
                    seller.put("pincode", pincode);
                    seller.put("tin", tin);
                    seller.put("email", email);
                    seller.put("phone2", phone2);
                    if (customitems != null) {
                        seller.put("customitems", customitems);
                    }
                    seller.put("header", header);
                    seller.put("footer", footer);
                }

                sellerDetails.put(seller);
                json.put("seller_data", sellerDetails);
            }
        } catch (JSONException e) {
            if (AppUtils.debugMode) { e.printStackTrace(); }
        }

        String name = null;
        String address = null;
        try {
            if (profile != null) {
                // type 3 shows the profile as purchaser, others a placeholder
                if (3 == billType) {
                    StringBuilder personal_address = new StringBuilder();
                    name = firmname;
                    // A null firm name leaves the name key out entirely.
                    if (name != null) { purchaser.put("name", name); }
                    // The first three parts are joined with no separator; only state and pincode
                    // get ", ". For example, "12 Main St", "Apt 4", "Springfield", "IL" and
                    // "62704" give "12 Main StApt 4Springfield, IL, 62704".
                    if (address1 != null) { personal_address.append(address1); }
                    if (address2 != null) { personal_address.append(address2); }
                    if (city != null) { personal_address.append(city); }
                    if (state != null) { personal_address.append(", ").append(state); }
                    if (pincode != null) { personal_address.append(", ").append(pincode); }
                    address = personal_address.toString();
                } else {
                    name = "Customer Name";
                    purchaser.put("name", name);
                    address = "Customer Address";
                }

                purchaser.put("address", address);
                purchaserDetails.put(purchaser);
                json.put("purchaser_data", purchaserDetails);
            }
        } catch (JSONException e) {
            if (AppUtils.debugMode) { e.printStackTrace(); }
        }

        return json;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When there are no arguments, the assignment is skipped and billType keeps its field
        // default of 0, which is not the 1 used when the key is missing.
        Bundle args = this.getArguments();
        if (args != null) {
            billType = args.getInt("type", 1);
        }

        preferences = PreferenceStore.getInstance(getContext());

        // The dialog is only configured here; it is shown in onResume and dismissed after
        // injection or in onPause.
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getString(R.string.preview_loading_template));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bill_preview, container, false);

        webView = rootView.findViewById(R.id.bills_preview);
        // Remote debugging of WebView contents is turned on only in debug mode; this setting
        // applies to every WebView in the app process.
        if (AppUtils.debugMode) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setAllowFileAccess(true);
        // A scale of 100 starts the page at 100 percent. Built-in zoom is enabled, with the
        // on-screen zoom buttons hidden.
        webView.setInitialScale(100);

        Button formatView = rootView.findViewById(R.id.bill_template);
        Button profileView = rootView.findViewById(R.id.bill_profile);

        formatView.setOnClickListener(this::openFormatActivity);
        profileView.setOnClickListener(this::openProfileActivity);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // get the required data for bill view
        FormatInfo formatInfo = FormatInfo.getInstance(getContext());
        ProfileStore storedProfile = ProfileStore.getInstance(getContext());
        String sform = preferences.getString(getContext().getString(R.string.preference_key_template), "");      // get the format and profile from preferences
        String sprofile = preferences.getString(getContext().getString(R.string.preference_key_profile), "");
        // If either key is missing, nothing is looked up, and the preview loads only if earlier
        // values are still held.
        if (!sform.isEmpty() && !sprofile.isEmpty()) {
            billSettings = formatInfo.getFormatByToken(sform);        // look up the format and profile by the keys stored in preferences
            profile = storedProfile.getProfile(sprofile);
        }

        // The preview reloads on every resume, so edits made in the format or profile screens show
        // up on return. The format type must be non-null because loadBillPage lowercases it.
        if (billSettings != null && profile != null && billSettings.getFormatType() != null) {
            progressDialog.show();
            loadBillPage();
        }
    }

    @Override
    public void onPause() {
        // The null check covers the case where this runs before onCreate has created the dialog.
        // Dismissing here stops the spinner from staying up while the fragment is not visible; the
        // next onResume shows it again before reloading.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPause();
    }
}
