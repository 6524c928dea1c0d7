/*
 * Edits the item lines of one bill and shows their running total. Lines can be added or changed in
 * several ways: tapping a row or the add button to open AddItemActivity, the picker dialog, the
 * search box that looks typed text up as a barcode after a 500 ms pause, and the camera barcode
 * scanner behind a switch. All of these go through the single orderItems list and lead to
 * refreshOrder, which redraws the rows, recomputes the total and scrolls down. newInstance
 * arguments are read in onCreate, onCreateView builds the views and copies any saved items in, and
 * onResume loads the template's digit counts before redrawing; buildBillContent and getTotal hand
 * the result to the host.
 */
package com.lorverex.billsapp.fragments;

import app.adapters.AccountSuggestionAdapter;
import app.model.InvoiceTemplate2;
import app.model.InvoiceTemplate;
import app.model.ItemListContent;
import app.model.LineItem;
import app.model.LineItem2;
import app.model.ProductDetails;
import app.storage.BillRepository;
import app.storage.FormatInfo;
import app.storage.ItemStore;
import app.storage.PreferenceStore;
import app.util.AppUtils;
import app.util.ItemSelector;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lorverex.billsapp.R;
import com.lorverex.billsapp.activities.AddItemActivity;
import com.lorverex.billsapp.adapters.NPALinearLayoutManager;
import com.lorverex.billsapp.barcode.BarcodeCameraSource;
import com.lorverex.billsapp.barcode.BarcodeScanProcessor;
import com.lorverex.billsapp.barcode.CameraSourcePreview;
import com.lorverex.billsapp.barcode.GraphicOverlay;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class BillItemsFragment extends Fragment implements androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback, ProductPickerFragment.SelectionListener {
    /**
     * RecyclerView adapter over the list it is given. onCreateView passes orderItems itself, so
     * row edits and deletions made here change the bill's list directly.
     */
    public class ItemsAdapter extends RecyclerView.Adapter {

        private ArrayList items;


        ItemsAdapter(ArrayList items) {
            this.items = items;
        }


        public class ItemViewHolder extends RecyclerView.ViewHolder {

            final TextView indexText;
            final TextView nameText;
            final TextView quantityText;
            final TextView priceText;
            final TextView lineTotalText;
            final ImageButton deleteButton;

            public ItemViewHolder(View view) {
                super(view);

                indexText = view.findViewById(R.id.idx);
                nameText = view.findViewById(R.id.name);
                priceText = view.findViewById(R.id.price);
                quantityText = view.findViewById(R.id.quantity);
                lineTotalText = view.findViewById(R.id.line_total);
                deleteButton = view.findViewById(R.id.deleteButton);

            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_bill, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ItemViewHolder) holder, position);
        }

        /**
         * Fills one row from the LineItem at position. The price column shows the plain rate,
         * while the line total is the discounted rate with tax times quantity, rounded through
         * AppUtils.roundTo with 2. For example, 2.5 times quantity 3 shows 7.50 when
         * amountDecimals is 2.
         */
        public void bindItem(ItemViewHolder holder, int position) {

            double price = ((LineItem) items.get(position)).getRate();
            double lineTotal = AppUtils.roundTo(((LineItem) items.get(position)).getDiscountedRateWithTax() * ((LineItem) items.get(position)).getQty(), 2);
            String itemName = ((LineItem) items.get(position)).getName();
            double quantityValue = ((LineItem) items.get(position)).getQty();

            holder.indexText.setText(String.valueOf(position + 1));
            holder.nameText.setText(itemName);
            // The shared numberFormat is switched to the quantity digits, then to the amount
            // digits, and put back to 2 at the end. updateTotal follows the same set-then-reset
            // pattern, so 2 is the formatter's resting state.
            numberFormat.setMaximumFractionDigits(quantityDecimals);
            numberFormat.setMinimumFractionDigits(quantityDecimals);
            holder.quantityText.setText(numberFormat.format(quantityValue));
            numberFormat.setMaximumFractionDigits(amountDecimals);
            numberFormat.setMinimumFractionDigits(amountDecimals);
            holder.priceText.setText(numberFormat.format(price));
            holder.lineTotalText.setText(numberFormat.format(lineTotal));
            numberFormat.setMaximumFractionDigits(2);
            numberFormat.setMinimumFractionDigits(2);

            holder.itemView.setOnClickListener(v -> {
                final Intent intent = new Intent(getContext(), AddItemActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Sends the whole list plus the tapped index. The edited list returns through onActivityResult
                // under request code 1001.
                intent.putExtra("orderItems", items);
                intent.putExtra("index", position);
                // AddItemActivity receives type 1 only for billType 3 and 0 otherwise, plus the
                // raw billType as generatetype.
                intent.putExtra("type", billType == 3 ? 1 : 0);
                intent.putExtra("generatetype", billType);
                intent.putExtra("inventory_enabled", inventoryEnabled);
                if (rowId != null) {
                    // Prefer the bill token over the row id
                    String billToken = billRepository.getBillToken(rowId);
                    intent.putExtra("bill_token", billToken != null ? billToken : rowId);
                }
                startActivityForResult(intent, 1001);
            });

            holder.deleteButton.setOnClickListener(v -> {
                // Removes by the position captured when this row was bound. refreshOrder then
                // rebinds every row, so the positions and the index column are renumbered.
                items.remove(position);
                refreshOrder();
            });
        }

    }

    /**
     * The single list of bill lines. The adapter, the ItemSelector, the picker dialog and
     * AddItemActivity's result all use this object, so it is cleared and refilled in place rather
     * than replaced.
     */
    private ArrayList orderItems = new ArrayList();
    /**
     * Backing list for the search box's suggestion adapter, filled by a background load.
     */
    private ArrayList suggestions = new ArrayList();
    /**
     * Shared formatter with US separators and HALF_UP rounding. Its fraction digits change for
     * each use and are reset to 2 afterwards; with 2 digits, 1234.5 formats as 1,234.50.
     */
    private NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
    /**
     * Sum of the rounded line totals from the last updateTotal, or the saved content's total until
     * the first refresh.
     */
    private Double total = 0d;
    private ItemListContent savedContent = null;
    /**
     * Bill kind from the arguments, default 1. Types 1 and 2 select items in mode 0 and any other
     * value in mode 1; only type 3 sends type 1 to AddItemActivity.
     */
    private int billType = 1;
    private String rowId = null;
    private boolean inventoryEnabled = false;
    /**
     * Fraction digits for quantities and amounts. They stay at 2 unless loadSettings finds a
     * current template.
     */
    private int quantityDecimals = 2;
    private int amountDecimals = 2;
    private ItemsAdapter itemsAdapter;
    private ItemSelector orderManager;
    private BillRepository billRepository;
    private ItemStore productRepository;
    private PreferenceStore settings;
    private TextView totalText;
    private CameraSourcePreview cameraPreview;
    private GraphicOverlay graphicOverlay;
    private Switch barcodeSwitch;
    private ScrollView scrollView;
    private AutoCompleteTextView searchInput;
    /**
     * Created lazily by setupBarcodeDetector and set back to null whenever it is released. A null
     * value means the source must be rebuilt before the camera can run.
     */
    private BarcodeCameraSource barcodeSource = null;
    private AccountSuggestionAdapter suggestionAdapter;
    private String barcodeModel = "Barcode Detection";
    /**
     * Debounce timer for the search box. A cancelled Timer can never schedule again, so each text
     * change installs a fresh one.
     */
    private Timer searchTimer = new Timer();
    private ToneGenerator toneGenerator;

    /**
     * True only if every permission from getRequiredPermissions is granted; with the current list
     * that means just the camera.
     */
    private boolean allPermissionsGranted() {
        for (String permission : getRequiredPermissions()) {
            if (isPermissionMissing(getContext(), permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The default formatting is two fixed fraction digits with HALF_UP, so 2.125 shows as 2.13.
     */
    public BillItemsFragment() {
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
    }

    /**
     * Recomputes the total from scratch. Each line's discounted rate with tax times quantity is
     * rounded via AppUtils.roundTo with 2 before being added, so the total matches the sum of the
     * line totals shown in the rows. An empty list gives 0.
     */
    private void updateTotal() {
        double subTotal = 0;
        for (LineItem item : (ArrayList<LineItem>) orderItems) {
            subTotal += AppUtils.roundTo(item.getDiscountedRateWithTax() * item.getQty(), 2);
        }
        total = subTotal;
        // The total is shown with amountDecimals digits inside the text_total string, so 12.5 with
        // 3 digits reads 12.500. The formatter is restored to 2 afterwards.
        numberFormat.setMaximumFractionDigits(amountDecimals);
        numberFormat.setMinimumFractionDigits(amountDecimals);
        totalText.setText(getString(R.string.text_total, numberFormat.format(subTotal)));

        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
    }

    /**
     * Attaches a barcode processor to the camera source, creating the source on first use with the
     * shared overlay. Only the model name Barcode Detection is handled; any other name just logs
     * an error and leaves the source without a new processor.
     */
    private void setupBarcodeDetector(String model) {

        if (barcodeSource == null) {
            barcodeSource = new BarcodeCameraSource(getActivity(), graphicOverlay);
        }

        if ("Barcode Detection".equals(model)) {
            barcodeSource.setProcessor(new BarcodeScanProcessor(new BarcodeScanProcessor.BarcodeResultListener() {
                // Per-listener gate. A detection with a non-null value closes it, and it reopens
                // 1500 ms later whether or not a product matched, so a barcode held in view is not
                // added again on every frame.
                boolean enabled = true;

                @Override
                public void onBarcodeDetected(vision.Barcode2 barcode) {
                    if (!this.enabled) return;

                    String barcodeValue = barcode.getValue();

                    if (barcodeValue != null) {
                        this.enabled = false;

                        LineItem2 product;

                        product = productRepository.getItemByBarcode(barcodeValue);

                        if (product != null) {
                            int mode = billType == 1 || billType == 2 ? 0 : 1;

                            // The listener is set before each selection so that changes made
                            // through the ItemSelector redraw the list and the total.
                            orderManager.setListener(new ItemSelector.ItemListener() {
                                @Override
                                public void onItemsChanged(ArrayList items) {
                                    refreshOrder();
                                }
                            });

                            orderManager.selectItem(product, mode, getFragmentManager());

                            // The confirmation tone is created once and then reused. Any failure
                            // to create or play it is swallowed and printed only in debug mode, so
                            // scanning continues without sound.
                            try {
                                if (toneGenerator == null) {
                                    toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                                }
                                toneGenerator.startTone(27, 150);
                            } catch (Exception ex) {
                                if (AppUtils.debugMode) ex.printStackTrace();
                            }

                        }
                        // Accept the next scan only after a short pause
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                enabled = true;
                            }
                        }, 1500);
                    }
                }
            }));
        } else {
            Log.e(TAG, "Unknown model: " + model);
        }
    }

    /**
     * Gets the required permissions
     */
    private String[] getRequiredPermissions() {
        return new String[]{Manifest.permission.CAMERA};
    }

    /**
     * Requests only the permissions that are still missing, under request code 1. If all are
     * granted, nothing is requested and no callback follows.
     */
    private void requestCameraPermission() {
        List<String> notGrantedPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (isPermissionMissing(getContext(), permission)) {
                notGrantedPermissions.add(permission);
            }
        }
        if (!notGrantedPermissions.isEmpty()) {
            requestPermissions(notGrantedPermissions.toArray(new String[0]), 1);
        }
    }

    private void hideKeyboard(View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Logs the outcome either way and returns true when the permission is anything other than
     * granted.
     */
    private static boolean isPermissionMissing(Context context, String permission) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission granted: " + permission);
            return false;
        }
        Log.i(TAG, "Permission NOT granted: " + permission);
        return true;
    }

    private void refreshSuggestionList() {
        if (suggestionAdapter != null) {
            suggestionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs off the main thread. The items are appended to suggestions without clearing, and the
     * adapter is notified, on the main thread through handler.
     */
    private void loadSuggestions(Handler handler) {
        final ArrayList<LineItem2> itemList = productRepository.getActiveItems();
        ArrayList loaded = new ArrayList();

        for (LineItem2 x : itemList) {
            loaded.add(x.toView(getContext()));
        }

        handler.post(() -> {
            suggestions.addAll(loaded);
            refreshSuggestionList();
        });
    }

    /**
     * Each call makes its own single-thread executor. Calling shutdown right after execute lets
     * the queued load run to completion and then lets the thread end, while any further tasks are
     * rejected.
     */
    private void loadSuggestionsAsync() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            loadSuggestions(handler);
        });
        executor.shutdown();
    }

    /**
     * The argument keys here must match the ones read in onCreate.
     */
    public static BillItemsFragment newInstance(int type, ItemListContent content, String rowId, boolean inventoryEnabled) {
        Bundle args = new Bundle();
        BillItemsFragment fragment = new BillItemsFragment();
        args.putInt("type", type);
        args.putSerializable("item_content", content);
        args.putString("row_id", rowId);
        args.putBoolean("inventory_enabled", inventoryEnabled);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Common redraw after any change to orderItems. It rebinds all rows, recomputes and shows the
     * total, then scrolls to the bottom so the newest line is visible.
     */
    private void refreshOrder() {
        itemsAdapter.notifyDataSetChanged();
        updateTotal();
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * A null item, such as a failed code lookup, is ignored. Otherwise the ItemSelector handles
     * the selection in mode 0 for bill types 1 and 2 or mode 1 otherwise, with its change listener
     * set to refreshOrder.
     */
    private void addItemToOrder(LineItem2 item) {
        if (item != null) {
            int mode = billType == 1 || billType == 2 ? 0 : 1;

            orderManager.setListener(new ItemSelector.ItemListener() {
                @Override
                public void onItemsChanged(ArrayList items) {
                    refreshOrder();
                }
            });

            orderManager.selectItem(item, mode, getFragmentManager());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from AddItemActivity, started under 1001 by a row tap or the
        // add button, replaces the list. A cancelled return leaves it untouched.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            ArrayList items = data.getParcelableArrayListExtra("orderItems");
            // The contents are replaced in place so that the adapter keeps pointing at the same
            // list object.
            orderItems.clear();
            orderItems.addAll(items);
            refreshOrder();
        }
    }

    /**
     * Loads the decimal settings of the current template
     */
    private void loadSettings() {
        // Each step is optional. If no template token is stored, the token matches no format, or
        // the format has no custom items, the previous digit counts stay. Non-numeric digit
        // strings make Integer.parseInt throw NumberFormatException.
        String selectedToken = PreferenceStore.getInstance(getContext()).getString(getString(R.string.pref_gs_current_template), null);
        if (selectedToken != null) {
            InvoiceTemplate2 formatItem = FormatInfo.getInstance(getContext()).getFormatByToken(selectedToken);
            if (formatItem != null) {
                JSONArray templateJson = formatItem.getCustomItems();
                if (templateJson != null) {
                    InvoiceTemplate template = new InvoiceTemplate(templateJson);
                    quantityDecimals = Integer.parseInt(template.getDigits());
                    amountDecimals = (Integer.parseInt(template.getDecimals()));

                }

            }

        }
    }

    private void startCameraPreview() {
        cameraPreview.setVisibility(View.VISIBLE);
        // Slides the preview back to its resting place. The listener is cleared because
        // stopCameraPreview leaves a hide-on-end listener on the same animator, which would
        // otherwise hide the preview when this slide finishes.
        cameraPreview.animate()
                .translationY(0)
                .setDuration(500)
                .setListener(null);
        // Without the camera permission, the detector setup waits for onRequestPermissionsResult.
        if (allPermissionsGranted()) {
            setupBarcodeDetector(barcodeModel);
            resumeCameraSource();
        } else {
            requestCameraPermission();
        }
    }

    private void resumeCameraSource() {

        // Does nothing until setupBarcodeDetector has made a source. The null checks only log, and
        // start is still called. If starting fails with IOException, the source is released and
        // dropped, so a new one is built the next time the switch turns on.
        if (barcodeSource != null) {
            try {
                if (cameraPreview == null) {
                    Log.d(TAG, "resume: Preview is null");
                }
                if (graphicOverlay == null) {
                    Log.d(TAG, "resume: graphOverlay is null");
                }
                cameraPreview.start(barcodeSource, graphicOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                barcodeSource.release();
                barcodeSource = null;
            }
        }
    }

    /**
     * Slides the preview up by its own height and hides it when the slide ends. The camera is
     * stopped and the source released at once, without waiting for the animation.
     */
    private void stopCameraPreview() {
        cameraPreview.animate()
                .translationY(-cameraPreview.getHeight())
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        cameraPreview.setVisibility(View.GONE);
                    }
                });
        cameraPreview.stop();
        if (barcodeSource != null) {
            barcodeSource.release();
            barcodeSource = null;
        }
    }

    private final static String TAG = "BillItemsFragment";

    /**
     * Packs the current list and total for the host. The ItemListContent from the arguments is
     * reused when there was one, so the same object is returned each time; the total reflects the
     * last updateTotal.
     */
    public ItemListContent buildBillContent() {
        if (savedContent != null) {
            savedContent.setContent(orderItems, total);
        } else {
            savedContent = new ItemListContent(orderItems, total);
        }
        return savedContent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments come from newInstance. Without them the defaults stay: type 1, no saved
        // content, no row id and inventory off.
        Bundle args = getArguments();

        if (args != null) {
            savedContent = (ItemListContent) args.getSerializable("item_content");
            billType = args.getInt("type", 1);
            rowId = args.getString("row_id", null);
            inventoryEnabled = args.getBoolean("inventory_enabled", false);
        }

        // Built after the arguments are read because it takes inventoryEnabled and billType, and
        // it receives orderItems itself.
        orderManager = new ItemSelector(getContext(), inventoryEnabled, orderItems, billType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_bill_items_list, container, false);
        setHasOptionsMenu(true);
        Button addItem = root.findViewById(R.id.addNew);
        Button selectItem = root.findViewById(R.id.select);
        RecyclerView recyclerView = root.findViewById(R.id.list);
        itemsAdapter = new ItemsAdapter(orderItems);
        totalText = root.findViewById(R.id.total);
        cameraPreview = root.findViewById(R.id.camera_preview);
        graphicOverlay = root.findViewById(R.id.graphic_overlay);
        barcodeSwitch = root.findViewById(R.id.barcode);
        scrollView = root.findViewById(R.id.scroll);
        searchInput = root.findViewById(R.id.searchInput);
        suggestionAdapter = new AccountSuggestionAdapter(getContext(), R.layout.item_class, suggestions);
        searchInput.setAdapter(suggestionAdapter);
        // Suggestions appear from the first typed character.
        searchInput.setThreshold(1);
        billRepository = BillRepository.getInstance(getContext());
        productRepository = ItemStore.getInstance(getContext());
        settings = PreferenceStore.getInstance(getContext());

        if (recyclerView != null) {
            Context context = root.getContext();
            recyclerView.setLayoutManager(new NPALinearLayoutManager(context));
            recyclerView.setAdapter(itemsAdapter);
        }

        // Saved items are copied into orderItems rather than assigned, which keeps the list shared
        // with the adapter and the ItemSelector.
        if (savedContent != null) {
            orderItems.clear();
            orderItems.addAll(savedContent.getItems());
            total = savedContent.getTotal();
        }

        // Starts the background fill of the suggestion list; the results reach the adapter on the
        // main thread.
        loadSuggestionsAsync();

        addItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens AddItemActivity with the whole list and no index, and with the same type,
                // bill token and inventory extras as a row tap. The result returns through
                // onActivityResult under 1001.
                final Intent intent = new Intent(getContext(), AddItemActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("type", billType == 3 ? 1 : 0);
                intent.putExtra("generatetype", billType);
                intent.putExtra("orderItems", orderItems);
                intent.putExtra("inventory_enabled", inventoryEnabled);
                if (rowId != null) {
                    // Prefer the bill token over the row id
                    String billToken = billRepository.getBillToken(rowId);
                    intent.putExtra("bill_token", billToken != null ? billToken : rowId);
                }
                startActivityForResult(intent, 1001);
            }
        });

        selectItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the picker dialog over orderItems itself, with this fragment as its
                // listener, so its changes arrive in onSelectionChanged. Nothing happens if the
                // fragment has no FragmentManager.
                androidx.fragment.app.FragmentManager fragmentManager = getFragmentManager();
                if (fragmentManager != null) {
                    ProductPickerFragment fragment = ProductPickerFragment.newInstance(inventoryEnabled, orderItems, billType);
                    fragment.setSelectionListener(BillItemsFragment.this);
                    fragment.show(fragmentManager, "item_picker");
                }
            }
        });

        barcodeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The switch state is saved before acting on it, so the restore at the end of
                // onCreateView reopens the camera next time.
                settings.putBoolean(getString(R.string.pref_audio_barcode), isChecked);
                if (isChecked) {
                    startCameraPreview();
                } else {
                    stopCameraPreview();
                }
            }
        });

        searchInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // Clearing the text fires afterTextChanged with an empty string. The SearchTask it
                // schedules does nothing, because empty queries are skipped.
                searchInput.setText("");
                ProductDetails product = suggestionAdapter.getItem(position);
                if (product != null) {
                    addItemToOrder(product.copyAsBase());
                    searchInput.requestFocus();
                }
            }
        });

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Restart the delayed lookup on every change
                searchTimer.cancel();
                // Typing 1, 2 and 3 within 500 ms of each other cancels the first two lookups, so
                // only 123 is looked up.
                searchTimer = new Timer();
                searchTimer.schedule(new SearchTask(s.toString()), 500);
            }
        });

        searchInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Consumes every Enter key event, both down and up, so Enter never reaches the
                // field's default handling. Lookup relies only on the delay timer.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });

        // Restores the saved switch state. setChecked calls the listener only when the state
        // changes, so a saved true starts the camera here, while a saved false leaves it off
        // without a call.
        barcodeSwitch.setChecked(settings.getBoolean(getString(R.string.pref_audio_barcode), false));
        return root;
    }

    /**
     * Delayed lookup run by searchTimer on the timer's own thread. Its work moves to the UI thread
     * because it touches views and the ItemSelector.
     */
    private class SearchTask extends TimerTask {
        String query;

        SearchTask(String query) {
            this.query = query;
        }

        @Override
        public void run() {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!query.isEmpty()) {

                        // The typed text is looked up as a barcode. addItemToOrder ignores a null
                        // result, so unmatched text stays in the box.
                        LineItem2 product = productRepository.getItemByBarcode(query);
                        addItemToOrder(product);
                        if (product != null) {
                            searchInput.setText("");
                            searchInput.requestFocus();
                            try {
                                if (toneGenerator == null) {
                                    toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
                                }
                                toneGenerator.startTone(27, 150);
                            } catch (Exception ex) {
                                if (AppUtils.debugMode)
                                    ex.printStackTrace();
                            }
                            hideKeyboard(searchInput);
                        }
                    }
                }
            });
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores the request code and rechecks the current permission state. On a grant, only the
        // detector is set up; on a denial, unchecking the switch runs its listener, which saves
        // false and stops the preview.
        if (allPermissionsGranted()) {
            setupBarcodeDetector(barcodeModel);
        } else {
            barcodeSwitch.setChecked(false);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the camera source, stops any pending search and frees the tone generator.
        if (barcodeSource != null) {
            barcodeSource.release();
            barcodeSource = null;
        }
        searchTimer.cancel();
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    public void reloadSuggestions() {
        suggestionAdapter.reloadPreferences();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the preview without releasing the source, so onResume can restart it with the same
        // source and processor.
        cameraPreview.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        resumeCameraSource();
        // Settings load before refreshOrder so that the rows and total are drawn with the
        // template's digit counts.
        loadSettings();
        refreshOrder();
    }

    @Override
    public void onSelectionChanged(ArrayList items) {
        // The picker was given orderItems itself, so only a redraw is needed here.
        refreshOrder();
    }

    public double getTotal() {
        // Total as of the last refresh. Before the first refresh, it is the saved content's total,
        // or 0.
        return total;
    }
}
