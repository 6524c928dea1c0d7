/*
 * Shows a product's images in a swipeable pager, with a tab indicator and previous and next
 * buttons, and lets the user add an image from the gallery or camera or delete the current one.
 * The product token comes from the intent. reloadImages copies the matching ProductImageKey list
 * from ProductImageStore into images, and the adapter decodes each file from the app's images
 * folder. The activity registers as a store listener in onCreate and removes itself in onDestroy;
 * it reloads when a change names its token. A new image is sampled down to fit 768×768, written as
 * JPEG, recorded in the store and queued for upload. A deleted one is marked with sync status 3
 * and queued for removal.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.model.LineItem2;
import app.model.ProductImageKey;
import app.storage.ItemStore;
import app.storage.ProductImageStore;
import ui.ActionBarHelper;
import base.BaseActivity;

import com.google.android.material.tabs.TabLayout;
import com.lorverex.billsapp.R;
import com.lorverex.billsapp.services.SyncDataService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ViewProductImage extends BaseActivity implements ProductImageStore.ImageListener {

    private ViewPager viewPager;
    /**
     * Raw list of ProductImageKey objects, shared by the adapter and the navigation buttons. Only
     * reloadImages refills it, and deleteCurrentImage removes from it.
     */
    private ArrayList images = new ArrayList();
    private ImagePagerAdapter imageAdapter;
    private String productToken;
    private ProductImageStore productImageStore;
    /**
     * True by default, so that a save started from the empty-list prompt closes the activity
     * afterwards. The menu's add action sets it to false to stay on the screen, and saveBitmap
     * resets it to true after each attempt.
     */
    private boolean finishAfterSave = true;

    /**
     * Content URI of the camera's output file. It is set just before the camera starts, and the
     * camera result deletes the file and clears it.
     */
    private Uri pendingPhotoUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_product_image);

        ActionBarHelper actionBar = getActionBarHelper();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            productToken = bundle.getString("product_token", null);
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        imageAdapter = new ImagePagerAdapter();
        viewPager.setAdapter(imageAdapter);

        TabLayout indicator = (TabLayout) findViewById(R.id.indicator);
        indicator.setupWithViewPager(viewPager, true);
        Button prevButton = (Button) findViewById(R.id.btn_prev);
        Button nextButton = (Button) findViewById(R.id.btn_next);
        productImageStore = ProductImageStore.getInstance(this);
        // The Handler is created on the thread running onCreate, so store callbacks are delivered
        // on that thread.
        productImageStore.addListener(this, new Handler());

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int top_index = viewPager.getCurrentItem();
                if (top_index > 0) {
                    viewPager.setCurrentItem(top_index - 1);
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int top_index = viewPager.getCurrentItem();
                // Stops at the last index; the previous button stops at 0.
                if (top_index < images.size() - 1) {
                    viewPager.setCurrentItem(top_index + 1);
                }
            }
        });
        // Without a token there is nothing to show, so the activity closes.
        if (productToken != null) {
            reloadImages();
        } else {
            this.finish();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.product_images, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void confirmDeleteImage() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.confirm_delete_image_title));
        alert.setMessage(getString(R.string.confirm_image_delete));
        alert.setCancelable(false);
        // Set the positive button
        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                deleteCurrentImage();
            }
        });

        //Set the negative button
        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();
        if (itemID == android.R.id.home) {
            onBackPressed();
        } else if (itemID == R.id.action_add) {
            // Adding is allowed only while the store holds fewer than two images for this product.
            // For example, 1 stored image opens the source dialog, while 2 shows the error toast.
            int photosAdded = productImageStore.getByName(productToken).size();
            if (photosAdded < 2) {
                finishAfterSave = false;
                showImageSourceDialog();
            } else {
                Toast.makeText(this, getString(R.string.error_large_addition), Toast.LENGTH_LONG).show();
            }
        } else if (itemID == R.id.action_delete) {
            confirmDeleteImage();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onImageChanged(int msgType, HashMap dataMap) {
        String productToken = (String) dataMap.get("producttoken");
        if (this.productToken != null && this.productToken.equals(productToken)) {
            reloadImages();
        }
    }

    /**
     * If the camera permission is missing, this either shows the rationale dialog or requests the
     * permission with code 1002. onRequestPermissionsResult then repeats the launch steps. With
     * permission granted, the camera writes into a temporary cache file exposed through the
     * FileProvider, and the result arrives with code 1000.
     */
    private void launchCamera() {
        if (ContextCompat.checkSelfPermission(ViewProductImage.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(ViewProductImage.this, Manifest.permission.CAMERA)) {
                showPermissionRationale(getString(R.string.permission_error_title), getString(R.string.permission_error_message));
            } else {
                ActivityCompat.requestPermissions(ViewProductImage.this, new String[]{Manifest.permission.CAMERA}, 1002);

            }
        } else {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File tmpImage;
            try {
                // If the file cannot be created, the camera still starts, but without an output
                // URI.
                tmpImage = File.createTempFile("Photo", ".png", getCacheDir());
                pendingPhotoUri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), tmpImage);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingPhotoUri);
            } catch (IOException e) {
                e.printStackTrace();
            }
            startActivityForResult(cameraIntent, 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 1002: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    File tmpImage;
                    try {
                        tmpImage = File.createTempFile("Photo", ".png", getCacheDir());
                        pendingPhotoUri = FileProvider.getUriForFile(this, getString(R.string.file_provider_authority), tmpImage);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pendingPhotoUri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    startActivityForResult(cameraIntent, 1000);
                }
            }
        }
    }

    private void showPermissionRationale(String title, String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(title);
        alert.setMessage(message);
        alert.setCancelable(false);
        // Set the positive button
        alert.setPositiveButton("Try Again?", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Asks again with the same code, so that a grant resumes in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(ViewProductImage.this, new String[]{Manifest.permission.CAMERA}, 1002);
            }
        });
        //Set the negative button
        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Creates one ImageView per page and decodes the file named by the key's buildKey() in the
     * images folder.
     */
    class ImagePagerAdapter extends PagerAdapter {
        /**
         * Computed when the adapter is built in onCreate; saveBitmap writes into the same folder
         * path.
         */
        private String imageDirectory = getFilesDir().getAbsoluteFile() + File.separator + getString(R.string.item_images_folder);

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ViewProductImage.this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setAdjustViewBounds(true);
            ProductImageKey imgObj = (ProductImageKey) images.get(position);
            String imageName = imgObj.buildKey();
            File localImage = new File(imageDirectory, imageName);
            // When the file is missing, the view is returned but not added to the container, so
            // that page shows nothing.
            if (localImage.exists()) {
                Bitmap bm = BitmapFactory.decodeFile(localImage.getAbsolutePath());
                imageView.setImageBitmap(bm);
                container.addView(imageView);
            }
            return imageView;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager rebuild every page on notifyDataSetChanged. This
            // is needed because reloadImages replaces the whole list.
            return POSITION_NONE;
        }
    }

    /**
     * Sets the title to the item's name, or a default, and copies the store's images into the
     * list. When the store returns none, the old list is left as it is and the source dialog
     * opens.
     */
    private void reloadImages() {
        LineItem2 item = ItemStore.getInstance(this).getItemByToken(productToken);
        setTitle(item != null ? item.getName() : getString(R.string.frm_title_product_image));
        ArrayList imgObjs = productImageStore.getByName(productToken);
        if (imgObjs.size() > 0) {
            images.clear();
            images.addAll(imgObjs);
            imageAdapter.notifyDataSetChanged();
            viewPager.destroyDrawingCache();
        } else {
            showImageSourceDialog();
        }
    }

    /**
     * Removes the current page from the list, marks it in the store with sync status 3, reloads,
     * and queues the deletion service. It then finishes if nothing is left, or stays near the old
     * position. For example, deleting index 2 of 3 leaves 2 images and moves to index 1.
     */
    private void deleteCurrentImage() {
        if (images.isEmpty()) {
            return;
        }
        int top_index = viewPager.getCurrentItem();
        ProductImageKey imgObj = (ProductImageKey) images.remove(top_index);
        productImageStore.updateSyncStatus(imgObj.getProductToken(), imgObj.getImageIndex(), 3);
        reloadImages();
        Intent intent = new Intent(ViewProductImage.this, SyncDataService.class);
        intent.setAction("com.lorverex.billsapp.services.action.DELETE_PROD_IMAGES");
        SyncDataService.enqueue(ViewProductImage.this, intent);

        if (images.isEmpty()) {
            finish();
        } else {
            if (top_index < images.size()) {
                viewPager.setCurrentItem(top_index);
            } else {
                viewPager.setCurrentItem(images.size() - 1);
            }
        }
    }

    /**
     * Gallery starts a chooser built on GET_CONTENT with ACTION_PICK as an extra option (request
     * 1001). Camera goes through launchCamera. Either choice dismisses the dialog.
     */
    private void showImageSourceDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.custom_alert_photo, null);
        alert.setView(convertView);
        final AlertDialog dialog =
                alert.create();

        TextView fromGallery = (TextView) convertView.findViewById(R.id.from_gallery);
        TextView fromCamera = (TextView) convertView.findViewById(R.id.from_camera);

        fromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent photoIntent = new Intent(Intent.ACTION_GET_CONTENT);
                photoIntent.setType("image/*");

                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

                Intent chooserIntent = Intent.createChooser(photoIntent, "Select Image");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{photoPickerIntent});
                startActivityForResult(chooserIntent, 1001);

                dialog.dismiss();
            }
        });

        fromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchCamera();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    private void saveBitmap(Bitmap bitmap) {

        try {
            // The key combines a random hex index with an MD5 of the bitmap. A null hash stops
            // here with a toast and skips the finishAfterSave handling below.
            String imageIndex = AppUtils.generateRandomHex();
            String imageHash = AppUtils.md5Bitmap(bitmap);
            if (imageHash == null) {
                Toast.makeText(this, getString(R.string.image_process_failure), Toast.LENGTH_LONG).show();
                return;
            }
            // New records start with the pending status string as their date and a sync status of
            // 1.
            String updateDate = getString(R.string.status_pending);
            ProductImageKey imgObj = new ProductImageKey(productToken, imageIndex,
                    imageHash, updateDate, 1);
            if (bitmap != null) {
                String imageDirPath = getFilesDir().getAbsoluteFile() + File.separator + getString(R.string.item_images_folder);
                File imageDir = new File(imageDirPath);
                if (!imageDir.exists()) {
                    imageDir.mkdirs();
                }
                // The file is written before the store record is saved, so the reload that follows
                // can find it under the key's name.
                File localImg = new File(imageDirPath, imgObj.buildKey());
                FileOutputStream fOut = new FileOutputStream(localImg);
                // Always saved as JPEG at quality 80, whatever the source format or the temp
                // file's name.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
                fOut.close();

                productImageStore.saveProductImage(imgObj);
                reloadImages();
                int position = images.size() - 1;
                // Moves to the last page, then queues the upload service.
                viewPager.setCurrentItem(position);
                Intent intent = new Intent(ViewProductImage.this, SyncDataService.class);
                intent.setAction("com.lorverex.billsapp.services.action.UPLOAD_PROD_IMAGES");
                SyncDataService.enqueue(ViewProductImage.this, intent);
            }
        } catch (Exception e) {
            // Any failure, including a null bitmap from decoding, ends in this toast; the finish
            // logic still runs afterwards.
            Toast.makeText(this, getString(R.string.image_save_failure), Toast.LENGTH_SHORT).show();
            if (AppUtils.debugMode) e.printStackTrace();
        }
        if (finishAfterSave) {
            finish();
        } else {
            finishAfterSave = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        switch (requestCode) {
            case 1001:
                // A cancelled picker returns a null intent, and then nothing is saved.
                if (returnedIntent != null) {
                    Uri imageUri = returnedIntent.getData();
                    Bitmap bm = AppUtils.decodeSampledBitmap(this, imageUri, 768, 768);
                    saveBitmap(bm);
                }
                break;

            case 1000:
                // Decodes only on RESULT_OK, but always deletes the temporary capture through the
                // content resolver and clears the URI, so the cache file does not stay behind.
                if (pendingPhotoUri != null) {
                    if (resultCode == Activity.RESULT_OK) {
                        Bitmap bm = AppUtils.decodeSampledBitmap(this, pendingPhotoUri, 768, 768);
                        saveBitmap(bm);
                    }
                    getContentResolver().delete(pendingPhotoUri, null, null);
                    pendingPhotoUri = null;
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops store callbacks from reaching this destroyed activity.
        productImageStore.removeListener(this);
    }
}
