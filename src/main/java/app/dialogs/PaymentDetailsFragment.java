/*
 * Collects payee details for a UPI payment string, as a UPI address or as account number and IFSC,
 * in one form whose radio group decides which layout shows. After onCreateView binds the inputs it
 * calls the ready listener, from which point the host may call fillBankDetails or fillUpiDetails;
 * earlier they find null fields. buildPaymentDetails checks the selected mode's inputs and passes
 * address and name to the PaymentMethods factory, returning null on any failed check.
 */
package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lorverex.billsapp.R;

import app.model.PaymentMethods;

public class PaymentDetailsFragment extends Fragment {
    private EditText upiIdInput;
    private EditText nameInput;
    private EditText accountNumberInput;
    private EditText ifscInput;
    private LinearLayout upiLayout;
    private LinearLayout bankLayout;
    private RadioGroup modeGroup;

    /**
     * Held per instance, so each fragment notifies only the listener it was created with.
     */
    private ReadyListener listener;

    public static PaymentDetailsFragment newInstance(ReadyListener rl) {
        PaymentDetailsFragment fragment = new PaymentDetailsFragment();
        fragment.listener = rl;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_payment_details, container, false);

        this.nameInput = v.findViewById(R.id.accountName);
        this.upiIdInput = v.findViewById(R.id.upi_id);
        this.upiLayout = v.findViewById(R.id.upi_layout);
        this.bankLayout = v.findViewById(R.id.bank_layout);
        this.modeGroup = v.findViewById(R.id.account_mode);
        this.accountNumberInput = v.findViewById(R.id.account_number);
        this.ifscInput = v.findViewById(R.id.ifsc);

        RadioGroup modeGroup = this.modeGroup;
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An id that is neither method, such as -1 after the group is cleared, leaves both
                // layouts as they are.
                int selectedId = group.getCheckedRadioButtonId();
                if (selectedId == R.id.upi_method) {
                    upiLayout.setVisibility(View.VISIBLE);
                    bankLayout.setVisibility(View.GONE);
                } else if (selectedId == R.id.bank_method) {
                    upiLayout.setVisibility(View.GONE);
                    bankLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        // Every input is bound before this call, so the listener may fill in details here. A
        // restored fragment has no listener from newInstance and falls back to its activity; with
        // neither, this throws.
        if (listener == null && getActivity() instanceof ReadyListener) {
            listener = (ReadyListener) getActivity();
        }
        listener.onReady();

        return v;
    }

    /**
     * Stops at the first failed check, so one message shows at a time: empty fields get an error
     * on the input, UPI format problems a toast. With no mode checked it returns null without any
     * message.
     */
    public String buildPaymentDetails() {
        String vpa = null;
        String legalName = null;
        String upiStr = null;

        if (this.modeGroup.getCheckedRadioButtonId() == R.id.upi_method) {
            legalName = this.nameInput.getText().toString().trim();
            vpa = this.upiIdInput.getText().toString().trim();
            if (legalName.isEmpty()) {
                this.nameInput.setError("Please enter Account Name");
                return null;
            }
            if (vpa.isEmpty()) {
                this.upiIdInput.setError("Please enter UPI ID");
                return null;
            }
            // Checks run on the trimmed address. Only
            // addresses ending in "@upi" get the stricter rule: "9876543210@upi" passes,
            // "name@upi" fails, and "name@bank" passes.
            if (!vpa.contains("@")) {
                Toast.makeText(getContext(), "VPA must have username and bank name separated by '@'", Toast.LENGTH_SHORT).show();
                return null;
            } else if (vpa.endsWith("@")) {
                Toast.makeText(getContext(), "VPA must have bank name after @", Toast.LENGTH_SHORT).show();
                return null;
            } else if (vpa.endsWith("@upi")) {
                if (!vpa.matches("^[0-9]{10}@upi")) {
                    Toast.makeText(getContext(), "Invalid UPI VPA. It should start with mobile number followed by @upi", Toast.LENGTH_SHORT).show();
                    return null;
                }
            }
        } else if (this.modeGroup.getCheckedRadioButtonId() == R.id.bank_method) {
            // The account name waits in vpa until the checks pass, then moves to legalName, and
            // vpa becomes the bank_vpa string built from account number and IFSC.
            vpa = this.nameInput.getText().toString().trim();
            String accountNo = this.accountNumberInput.getText().toString().trim();
            String ifsc = this.ifscInput.getText().toString().trim();
            if (vpa.isEmpty()) {
                this.nameInput.setError("Please enter Account Name");
                return null;
            }
            if (accountNo.isEmpty()) {
                this.accountNumberInput.setError("Please enter Account Number");
                return null;
            }
            if (ifsc.isEmpty()) {
                this.ifscInput.setError("Please enter IFSC");
                return null;
            }
            legalName = vpa.trim();
            // Account number and IFSC are used as typed after trimming; their format is not
            // checked.
            vpa = getString(R.string.bank_vpa, accountNo, ifsc);
        } else {
            return null;
        }

        // Both modes end here with the same "upi" argument; only the address differs.
        upiStr = PaymentMethods.UpiMethodFactory.buildUpiMethod(vpa, legalName, "upi");
        return upiStr;
    }

    /**
     * Needs onCreateView to have run, since every input is bound there; acctType goes into the
     * account name field.
     */
    public void fillBankDetails(String acctType, String acctNo, String ifsc) {
        this.nameInput.setText(acctType);
        this.accountNumberInput.setText(acctNo);
        this.ifscInput.setText(ifsc);
        // Changing the checked button fires the listener set in onCreateView, which reveals the bank layout.
        this.modeGroup.check(R.id.bank_method);
    }

    /**
     * Same precondition; checking the UPI button reveals the UPI layout through the group's
     * listener.
     */
    public void fillUpiDetails(String acctId, String acctName) {
        this.upiIdInput.setText(acctId);
        this.nameInput.setText(acctName);
        this.modeGroup.check(R.id.upi_method);
    }

    public interface ReadyListener {
        void onReady();
    }
}
