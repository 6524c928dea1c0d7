/*
 * Lets the user build or edit an invoice format by choosing a layout thumbnail, an optional logo
 * image and a list of custom items, then stores it. onCreate inflates one thumbnail per template
 * name, wires the buttons, clicks the second thumbnail as the default, and when a format token
 * arrived in the intent calls loadExistingFormat to restore the stored type and logo. The image
 * picker and the custom items editor report back through onActivityResult with request codes 100
 * and 101. The shared fields selectedIndex and hasLogo feed updateLabelState, which gates the save
 * button. Saving validates sizes, writes the logo file, stores the format, makes it the selected
 * format and queues a sync.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import base.BaseActivity;

import ui.ActionBarHelper;

import app.model.InvoiceTemplate;
import app.model.InvoiceTemplate2;
import app.model.LogoFile;

import app.storage.FormatInfo;
import app.storage.LogoStore;
import app.storage.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONException;

public class CreateFormatActivity extends BaseActivity {

    /**
     * Names from R.array.template_list; the selected thumbnail's position is used directly as an
     * index into this array when saving and when opening the custom items editor.
     */
    private String[] templateNames;
    /**
     * Token of the format being edited, read from the "format_token" extra; null means a new
     * format is created on save.
     */
    private String formatToken;
    private Button saveButton;
    private LinearLayout templateContainer;
    /**
     * Custom items as JSON, first loaded for templateNames[1], then replaced by a stored format's
     * items or by the editor's result.
     */
    private JSONArray customItems;
    private ImageView logoImage;
    private FloatingActionButton clearLogoButton;
    private TextView logoLabel, templateLabel;
    /**
     * Set only while saving: the logo as Base64 and the file extension derived from its MIME type.
     */
    private String logoBase64, logoExtension;
    private TextView selectedTemplateText;
    // keep track of currently chosen template thumbnail
    private int selectedIndex = -1;
    /**
     * hasLogo starts true, so save is enabled once a template is selected even if no logo was
     * picked; logoChanged records a new pick or a clear so an edited format drops its old logo
     * reference.
     */
    private boolean hasLogo = true, logoChanged=false;
    /**
     * Builds one thumbnail card whose click makes it the single selected template and shows the
     * matching size label.
     */
    private View createTemplateView(Drawable image) {
        final View itemView = getLayoutInflater().inflate(R.layout.template_selection_item, null);
        final CardView template = itemView.findViewById(R.id.template_preview);
        final ImageView templateImage = itemView.findViewById(R.id.template_image);
        final ImageView templateTick = itemView.findViewById(R.id.imgview_template_tick_mark);
        templateImage.setImageDrawable(image);
        templateImage.setOnClickListener(v -> {
            // remember which one the user clicked
            selectedIndex = templateContainer.indexOfChild(itemView);

            // hide ticks on all thumbnails
            int count = templateContainer.getChildCount();
            for(int i =0; i<count; i++) {
                templateContainer.getChildAt(i).findViewById(R.id.imgview_template_tick_mark).setVisibility(View.GONE);
            }
            // The loop above just hid every tick, this one included, so isShown is false and the
            // tick is always made visible; a click selects rather than toggles.
            if(templateTick.isShown())
                templateTick.setVisibility(View.GONE);
            else
                templateTick.setVisibility(View.VISIBLE);
            // Assumes template_sizes has an entry at the same position as each thumbnail.
            String templates[] = getResources().getStringArray(R.array.template_sizes);
            String selectedTemplate = templates[selectedIndex];
            selectedTemplateText.setText(selectedTemplate);
            if(selectedTemplateText.getVisibility() == View.INVISIBLE)
                selectedTemplateText.setVisibility(View.VISIBLE);

            updateLabelState();

        });
        // Margins of 15 raw pixels on every side, applied to the card inside the inflated item.
        LinearLayout.LayoutParams imgFlowLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int margin = 15;
        imgFlowLayout.setMargins(margin, margin, margin, margin);
        template.setLayoutParams(imgFlowLayout);
        return itemView;
    }

    /**
     * Tries the external image collection first and the internal one only if no app handles it;
     * both report back under request code 100.
     */
    private void launchImagePicker() {
        try {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 100);
        }
        catch(ActivityNotFoundException ex) {
            try {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI), 100);
            }
            catch (ActivityNotFoundException ex2) {
                Toast.makeText(this, getString(R.string.no_image_picker), Toast.LENGTH_SHORT).show();
                if (AppUtils.debugMode) ex2.printStackTrace();
            }
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 80 to logoDir under the app files directory, named by
     * the token with no extension. Returns the absolute path, or null if opening or compressing
     * failed; the stream is closed in every case.
     */
    private String  saveLogoBitmap(Bitmap bitmap, String logoToken){
        String savedImagePath = null;
        String imageFileName = logoToken;
        //create a file to write bitmap data
        String root=this.getFilesDir().getAbsoluteFile() + File.separator + "logoDir";
        File filesDir = new File(root);
        if(!filesDir.exists())
          filesDir.mkdirs();
        File imageFile = new File(root, imageFileName);

        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(imageFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            savedImagePath = imageFile.getAbsolutePath();
        } catch (Exception e) {
            if (AppUtils.debugMode) e.printStackTrace();
        } finally {
            try {
                if (outputStream != null) outputStream.close();
            } catch (Exception e) {
                if (AppUtils.debugMode) e.printStackTrace();
            }
        }

        return savedImagePath;
    }


    /**
     * Restores a stored format. An unknown type makes indexOf return -1, so the second thumbnail
     * is clicked instead. The logo is only displayed from its stored URI string and logoUri stays
     * null, so a later save keeps the existing logo reference unless it was cleared or replaced.
     */
    private void loadExistingFormat() {

        FormatInfo formatInfo = FormatInfo.getInstance(this);
        InvoiceTemplate2 format = formatInfo.getFormatByToken(this.formatToken);
        if(format == null) return;
        customItems = format.getCustomItems();
        String formatType = format.getFormatType();
        List<String> templateList = Arrays.asList(templateNames);
        selectedIndex = templateList.indexOf(formatType);
        // fall back to the default template
        View child = (selectedIndex >=0 && selectedIndex < templateContainer.getChildCount())?templateContainer.getChildAt(selectedIndex):templateContainer.getChildAt(1);
        child.findViewById(R.id.template_image).performClick();
        String logoPath = format.getLogoUri();

        if(logoPath !=null) {
            Bitmap b = AppUtils.stringUriToBitmap(this, logoPath);
            logoImage.setImageBitmap(b);
            clearLogoButton.show();
            hasLogo = true;
        }

    }

    /**
     * Loads the bitmap behind logoUri for display. A load failure marks the logo as absent and
     * shows a dialog; the finally block refreshes the labels and save button in both outcomes.
     */
    private void handlePickedImage(){
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), logoUri);
            logoImage.setImageBitmap(bitmap);
            hasLogo =true;
            clearLogoButton.show();
            logoChanged = true;

        }catch(Exception ex){
            hasLogo = false;
            logoChanged = false;
            showMessageDialog(getString(R.string.image_load_failed));
            if (AppUtils.debugMode) ex.printStackTrace();
        }
        finally {
            updateLabelState();
        }
    }

    /**
     * Non-cancelable dialog with a single OK button; it is not shown while the activity is
     * finishing, which avoids showing a window for a closing activity.
     */
    private void showMessageDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if(!this.isFinishing()){
            builder.show();
        }
    }

    /**
     * The save button is enabled only when a template is selected (selectedIndex >= 0) and hasLogo
     * is true. The template label turns bold when hasLogo is true and the logo label turns bold
     * when a template is selected.
     */
    private void updateLabelState(){
        if(selectedIndex < 0 && hasLogo == false){
            logoLabel.setTypeface(logoLabel.getTypeface(), Typeface.NORMAL);
            templateLabel.setTypeface(templateLabel.getTypeface(), Typeface.NORMAL);
            saveButton.setEnabled(false);
        }
        else if(selectedIndex < 0 && hasLogo == true){
            logoLabel.setTypeface(logoLabel.getTypeface(), Typeface.NORMAL);
            templateLabel.setTypeface(templateLabel.getTypeface(), Typeface.BOLD);
            saveButton.setEnabled(false);
        }
        else if(selectedIndex >=0 && hasLogo == false){
            logoLabel.setTypeface(logoLabel.getTypeface(), Typeface.BOLD);
            templateLabel.setTypeface(templateLabel.getTypeface(), Typeface.NORMAL);
            saveButton.setEnabled(false);
        }
        else {
            logoLabel.setTypeface(logoLabel.getTypeface(), Typeface.BOLD);
            templateLabel.setTypeface(templateLabel.getTypeface(), Typeface.BOLD);
            saveButton.setEnabled(true);
        }

    }

    private Uri logoUri = null;
    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
        super.onActivityResult(aRequestCode, aResultCode, aData);

        // Case 100 has no break: a pick that is not RESULT_OK or carries no data URI falls into
        // case 101, where customItems changes only if the intent holds a "data" string extra.
        switch (aRequestCode) {
            case 100:
                if (aResultCode == RESULT_OK) {
                    if(aData != null && aData.getData()!=null){
                        // Stored for the save step, which reads the image again from this URI.
                        logoUri = aData.getData();
                        if(logoUri == null){
                            Toast.makeText(this, "Failed to pick image", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        handlePickedImage();
                        return;
                    }
                }
            case 101: {

                if (aResultCode == RESULT_OK) {
                    if (aData != null) {
                        // JSON returned by the custom items editor; if it does not parse, the
                        // previous customItems are kept.
                        String data = aData.getStringExtra("data");
                        if(data !=null){
                             try {
                                customItems = new JSONArray(data);
                            } catch (JSONException e) {
                                 if (AppUtils.debugMode) e.printStackTrace();
                            }
                        }
                    }
                }
            }break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_format_layout);
        ActionBarHelper actionBar = getActionBarHelper();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle args = getIntent().getExtras();
        if(args!=null){
            this.formatToken = args.getString("format_token", null);
        }
        templateContainer = findViewById(R.id.format_selection_container);
        FloatingActionButton addLogoButton = findViewById(R.id.btn_add_logo);
        clearLogoButton = findViewById(R.id.btn_clear_logo);
        logoImage = findViewById(R.id.logo_image);
        saveButton = findViewById(R.id.btn_save_template);
        Button customItemsButton = findViewById(R.id.btn_custom_items);
        logoLabel = findViewById(R.id.lbl_logo);
        templateLabel = findViewById(R.id.lbl_template_sizes);
        selectedTemplateText = findViewById(R.id.txt_template_selected);
        templateNames = getResources().getStringArray(R.array.template_list);
        // Default items belong to templateNames[1], matching the second thumbnail that is clicked
        // as the default below.
        customItems = InvoiceTemplate.loadTemplate(templateNames[1], this);

        // populate the template buttons
        AssetManager assetManager = getAssets();
        try {
            // Only names containing "template" get a thumbnail, loaded from
            // formatthumbnails/<lowercased name>.png; for example "Template1" opens
            // formatthumbnails/template1.png. Because the try wraps the whole loop, one missing
            // asset stops any later thumbnails from being added.
            for (String s : templateNames) {
                s = s.toLowerCase();
                if (s.contains("template")) {
                    Drawable image;
                    try (InputStream in = assetManager.open("formatthumbnails" + File.separator + s + ".png")) {
                        image = Drawable.createFromStream(in, null);
                    }
                    templateContainer.addView(createTemplateView(image));
                }
            }
        }
        catch (Exception ex) {
            if (AppUtils.debugMode) ex.printStackTrace();
        }
        addLogoButton.setOnClickListener(v -> launchImagePicker());
        logoImage.setOnClickListener(v -> launchImagePicker());
        // Clearing forgets the picked image and sets logoChanged so that saving an edited format
        // sets its logo URI to null.
        clearLogoButton.setOnClickListener(vv -> {
            logoUri = null;
            hasLogo = false;
            logoBase64 = null;
            logoExtension = null;
            logoChanged = true;
            logoImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_photo_gray_128dp));
            clearLogoButton.hide();
        });

        saveButton.setOnClickListener(v-> {
            try {
                if (logoUri != null) {
                    // The Base64 is read straight from the URI; if that yields null, the image is
                    // decoded as a bitmap requested at 256 by 256 and encoded instead.
                    logoBase64 = AppUtils.readUriAsBase64(this, logoUri);
                    if (logoBase64 == null) {
                        Bitmap bitmap = AppUtils.decodeSampledBitmap(this, logoUri, 256, 256);
                        if (bitmap == null) {
                            Log.e("SelectFormatActivity", "Invalid image");
                            Snackbar.make(v, getString(R.string.invalid_image), Snackbar.LENGTH_LONG).show();
                            return;
                        }
                        logoBase64 = AppUtils.encodeBitmapToBase64(bitmap);
                    }
                    // 64512 Base64 characters correspond to 64512 / 4 * 3 = 48384 raw bytes, about
                    // 47 KiB. An oversized logo is discarded and the user has to pick another.
                    if (logoBase64.length() > 64512) {
                        Log.e("SelectFormatActivity", "Image size exceeded 48K: " + logoBase64.length());
                        Snackbar.make(v, getString(R.string.logo_size_too_large), Snackbar.LENGTH_LONG).show();
                        logoUri = null;
                        hasLogo = false;
                        logoImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_photo_gray_128dp));
                        clearLogoButton.hide();
                        return;
                    }
                    // get extension
                    ContentResolver cR = this.getContentResolver();
                    MimeTypeMap mime = MimeTypeMap.getSingleton();
                    String type = cR.getType(logoUri);
                    // The extension comes from the content resolver's MIME type, for example
                    // image/png gives png; an unknown type stops the save.
                    logoExtension = mime.getExtensionFromMimeType(type);
                    if (logoExtension == null){
                        Log.e("SelectFormatActivity", "Invalid image format");
                        Snackbar.make(v, getString(R.string.invalid_image), Snackbar.LENGTH_LONG).show();
                        return;
                    }

                }

                // limit the size of the custom items json
                if (customItems != null && customItems.toString().getBytes(StandardCharsets.UTF_8).length > 2048) {
                    Toast.makeText(this, getString(R.string.custom_items_exceeded), Toast.LENGTH_LONG).show();
                    return;
                }

                FormatInfo formatInfo = FormatInfo.getInstance(this);
                PreferenceStore preferenceStore = PreferenceStore.getInstance(this);

                InvoiceTemplate2 format = null;
                if (formatToken != null) {
                    format = formatInfo.getFormatByToken(formatToken);
                    if(format == null){
                        Toast.makeText(this, getString(R.string.failure_message), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Editing overwrites type and items and resets the sync state to 0 so the
                    // change is queued for sync. A logo change first clears the old URI; a newly
                    // picked logo sets it again below.
                    format.setFormatType(templateNames[selectedIndex]);
                    format.setCustomItems(customItems);
                    format.setSyncState(0);
                    if(logoChanged){
                        format.setLogoUri(null);
                    }
                } else {
                    // New formats get a random Base32 token, which also becomes the selected format
                    // below.
                    format = new InvoiceTemplate2(AppUtils.generateRandomBase32(), null, null
                            , templateNames[selectedIndex], 1, 1, 0
                            , customItems);
                }
                // A new logo is stored only when one was picked in this session; all three values
                // are set together by the block above.
                if (logoBase64 != null && logoExtension != null && logoUri != null) {
                    LogoStore logoStore = LogoStore.getInstance(this);
                    String companyId = AppUtils.getSelectedCompanyId(this);
                    String tmp = AppUtils.generateRandomBase32();
                    if( companyId == null){
                        Toast.makeText(this, getString(R.string.failure_message), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Token format is local_<companyId>_<random>, for example company 42 and
                    // random ABCD give local_42_ABCD. The same token names the saved file and is
                    // stored on the format.
                    String logoToken = "local_" + companyId + "_" + tmp;
                    // The Base64 is decoded back to a bitmap and rewritten as JPEG, so the file's
                    // content can differ from the extension recorded in the LogoFile.
                    Bitmap bmap = AppUtils.bitmapFromBase64(logoBase64);
                    String path = saveLogoBitmap(bmap, logoToken);
                    if(path == null){
                        Toast.makeText(this, getString(R.string.failure_message), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (AppUtils.debugMode) Log.d("SelectFormatActivity", "Logo path: " + path);
                    LogoFile logoFile = new LogoFile(logoToken, logoExtension, 0);
                    logoStore.saveLogo(logoFile);
                    format.setLogoUri(logoToken);
                }

                // Store the format first, then mark its logo as downloaded under the same token
                // before making it the default.
                formatInfo.saveFormat(format);
                formatInfo.setLogoDownloaded(format.getFormatToken());

                // set default format
                preferenceStore.putString(getString(R.string.format_selected_preference_key), format.getFormatToken());

                if (!preferenceStore.getBoolean(getString(R.string.finished_setup_preference_key), false)) {
                    preferenceStore.putBoolean(getString(R.string.finished_setup_preference_key), true);
                }

                Toast.makeText(this, getString(R.string.success_message), Toast.LENGTH_LONG).show();

                // invoke a service to sync information
                Intent intent = new Intent(this, SyncDataService.class);
                // The sync service is queued with the SYNC_FORMAT action after the local save
                // succeeded; the activity then closes.
                intent.setAction("com.lorverex.billsapp.services.action.SYNC_FORMAT");
                SyncDataService.enqueue(this, intent);

                this.finish();
            } catch (Exception ex) {
                // Any exception thrown during saving is only printed in debug mode, and the
                // activity stays open without telling the user.
                if (AppUtils.debugMode) ex.printStackTrace();
            }
        });
        // Opens the editor with the current items and the selected template name; its result comes
        // back under request code 101.
        customItemsButton.setOnClickListener((v) -> {
            Intent intent = new Intent(CreateFormatActivity.this, CustomItemsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (customItems != null) intent.putExtra("data", customItems.toString());
            intent.putExtra("format", templateNames[selectedIndex]);
            startActivityForResult(intent, 101);
        });

        // Select default template
        templateContainer.getChildAt(1).findViewById(R.id.template_image).performClick();
        updateLabelState();
        // This runs after the default click, so a stored format type overrides the default selection.
        if(formatToken !=null) {
            loadExistingFormat();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow simply closes the activity, without saving anything.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
