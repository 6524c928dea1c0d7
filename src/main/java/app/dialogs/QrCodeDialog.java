/*
 * Shows a payment QR code either for a stored bill named by its row id or for an invoice given as
 * number, description and amount. onCreate reads the arguments and, for a row id, takes the
 * invoice number, description and customer name from the stored bill. Each onResume starts a
 * PaymentUrlTask. Its callback stores the bitmap, payee and amount, and updateView then swaps the
 * progress bar for the result. Without a bitmap the dialog offers to set payment methods; with one
 * it also offers a share action.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.SetPaymentMethodsActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.Bill;
import app.model.ProfileRecord;
import app.storage.BillRepository;
import app.util.AppUtils;
import app.util.PaymentUrlTask;

public class QrCodeDialog extends DialogFragment implements PaymentUrlTask.PaymentUrlCallback {

    /**
     * rowId, when set, selects the stored-bill path in loadQr; otherwise the invoice fields are
     * sent to the task.
     */
    private String rowId, invoiceNo = "", description = "";
    private String payeeName = null, amount = "";
    private String customerName = null;
    /**
     * Null until the task delivers a code, and reset to null at the start of every load; the share
     * action checks it.
     */
    private Bitmap qrBitmap;

    private TextView amountView, titleView;
    private ImageView qrView, shareView;
    private Button paymentButton;
    private ProgressBar progress;
    private LinearLayout contentLayout;

    private Context context;

    /**
     * Called from the task callback. It hides the progress bar and shows either the code or the
     * prompt to add payment methods, depending on whether a bitmap arrived.
     */
    private void updateView(){
        progress.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);
        qrView.setVisibility(View.VISIBLE);

        // The currency symbol is prefixed directly, so "250.00" shows as the symbol followed by
        // 250.00. The amount is the one returned by the task, not the argument.
        amountView.setText(AppUtils.getCurrencySymbol(context).concat(amount));
        if(qrBitmap != null) {
            titleView.setText(getString(R.string.payment_qr_scan_title, payeeName));
            qrView.setImageBitmap(qrBitmap);
            paymentButton.setText(getString(R.string.change_methods));
            shareView.setVisibility(View.VISIBLE);
        }else {
            titleView.setText(getString(R.string.add_payment_methods_title));
            qrView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.qr_placeholder));
            paymentButton.setText(getString(R.string.set));
            shareView.setVisibility(View.GONE);
        }
    }

    /**
     * Only the row id is stored; the invoice number, description and customer name are read from
     * the bill in onCreate.
     */
    public static QrCodeDialog newInstanceForRow(String rowId){

        Bundle args = new Bundle();
        args.putString("row_id", rowId);

        QrCodeDialog dialog = new QrCodeDialog();
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * amount is kept as a string and passed to the task unchanged.
     */
    public static QrCodeDialog newInstanceForInvoice(String invoiceNo, String desc, String amount){

        Bundle args = new Bundle();
        args.putString("invoice_no", invoiceNo);
        args.putString("desc", desc);
        args.putString("amount", amount);

        QrCodeDialog dialog = new QrCodeDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Clears the previous bitmap and shows the progress bar, so that an old code isn't shown while
     * a new one loads.
     */
    private void loadQr(){
        progress.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.INVISIBLE);
        qrView.setVisibility(View.INVISIBLE);
        qrBitmap = null;

        // The task receives one argument for a stored bill and three for a direct invoice.
        if(rowId != null)
            new PaymentUrlTask(getContext(), this).execute(rowId);
        else
            new PaymentUrlTask(getContext(), this).execute(invoiceNo, description, amount);
    }

    @Override
    @SuppressLint("UseRequireInsteadOfGet")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if(bundle != null){
            rowId = bundle.getString("row_id", null);
            invoiceNo = bundle.getString("invoice_no", "");
            description = bundle.getString("desc", "");
            amount = bundle.getString("amount", "");
            // All spaces are removed, so " INV 12 " becomes "INV12".
            invoiceNo = invoiceNo.trim().replaceAll(" ", "");
            description = description.trim().replaceAll(" ", "");
        }
        context = getContext();
        // For a row id, the bill's own number and description replace the argument values; if no
        // bill is found they keep their argument values.
        if(rowId != null) {
            Bill bill = BillRepository.getInstance(context).getBillById(rowId, false);
            if (bill != null) {
                invoiceNo = bill.getBillNumber();
                description = bill.getDescription();
                String profile = bill.getProfileDetail();
                // The bill keeps its customer profile as JSON text. If that text fails to parse,
                // customerName stays null and the share subject leaves out the customer.
                try {
                    ProfileRecord cus = new ProfileRecord(new JSONObject(profile));
                    customerName = cus.getFirmName();
                } catch (JSONException e) {
                    if (AppUtils.debugMode) e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onPaymentUrlReady(String paymentUrl, Bitmap qrCodeBitmap, String payeeName, String amount) {
        // A dialog dismissed before the task ends has nothing left to show.
        if (!isAdded()) return;
        qrBitmap = qrCodeBitmap;
        this.payeeName = payeeName;
        this.amount = amount;
        updateView();
    }

    @SuppressLint("UseRequireInsteadOfGet")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.qr_code_card, container, false);
        titleView = view.findViewById(R.id.qrCodeTitle);
        paymentButton = view.findViewById(R.id.buttonPayment);
        qrView = view.findViewById(R.id.qrImageView);
        shareView = view.findViewById(R.id.shareImageView);
        amountView = view.findViewById(R.id.textViewAmount);
        progress = view.findViewById(R.id.progressView);
        contentLayout = view.findViewById(R.id.contentLayout);

        // Opens the payment-method settings; REORDER_TO_FRONT brings an existing instance of that
        // activity forward instead of stacking a new one.
        paymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SetPaymentMethodsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        // shares the QR image through a temporary file in the cache dir
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(qrBitmap != null){
                    File file = null;
                    try {
                        // createTempFile gives each share a unique name that starts with bill_ and
                        // ends with .png.
                        file = File.createTempFile("bill_", ".png", context.getCacheDir());
                        FileOutputStream output = new FileOutputStream(file);
                        qrBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                        output.close();
                    }catch (IOException e) {
                        if(AppUtils.debugMode) e.printStackTrace();
                    }
                    if(file != null){
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/png");
                        // The subject is "QR code for Payment of ", the symbol and amount, " from
                        // " and the customer when known, then "(Invoice No: INV12)" with no space
                        // before the parenthesis.
                        String subject = customerName != null ? "QR code for Payment of " + AppUtils.getCurrencySymbol(context).concat(amount) + " from " + customerName :
                                "QR code for Payment of " + AppUtils.getCurrencySymbol(context).concat(amount);
                        subject = subject + "(Invoice No: " + invoiceNo + ")";
                        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                        // FileProvider turns the cache file into a content URI under this
                        // authority, which must match a provider the app declares; the receiving
                        // app reads the image through that URI.
                        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.lorverex.btprinter.fileprovider", file));
                        intent.putExtra(Intent.EXTRA_TEXT, subject + "\n\n" + getString(R.string.qr_generator_link));
                        // sms_body carries only the link, for messaging apps that read that extra
                        // instead of EXTRA_TEXT.
                        intent.putExtra("sms_body", getString(R.string.qr_generator_link));
                        startActivity(Intent.createChooser(intent, "QR Code Payment"));
                    }
                }
            }
        });

        return view;
    }

    /**
     * Loading here rather than in onCreate refetches the code each time the dialog comes back into
     * view, such as after returning from the payment-method settings.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadQr();
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if(dialog != null){

            // Both dimensions wrap the content; this is set in onStart because the dialog's window
            // exists by then.
            final int width = ViewGroup.LayoutParams.WRAP_CONTENT;
            final int height = ViewGroup.LayoutParams.WRAP_CONTENT;

            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(width, height);
            }
        }
    }
}
