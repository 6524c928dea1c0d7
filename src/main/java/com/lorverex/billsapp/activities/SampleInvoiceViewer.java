/*
 * Shows sample invoice images in a swipeable pager with a tab indicator. onCreate attaches an
 * empty adapter and reads the asset name list. loadSampleInvoices then decodes each matching asset
 * under sampleinvoices into a drawable and tells the adapter to rebuild. The adapter reads the
 * same drawables list as the activity, so the page count and contents follow that list.
 */
package com.lorverex.billsapp.activities;

import app.util.AppUtils;

import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lorverex.billsapp.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import base.BaseActivity;

public class SampleInvoiceViewer extends BaseActivity {

    private ViewPager viewPager;
    /**
     * Decoded Drawables indexed by page position, cleared and refilled by loadSampleInvoices.
     */
    private ArrayList drawables = new ArrayList();
    private String[] sampleFileNames;
    private SampleInvoicePagerAdapter pagerAdapter;

    class SampleInvoicePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return drawables.size();
        }

        /**
         * Creates an ImageView for the page, adds it to the container and returns it as the page
         * key, which isViewFromObject compares by identity.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(SampleInvoiceViewer.this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setAdjustViewBounds(true);
            imageView.setImageDrawable((Drawable)drawables.get(position));
            container.addView(imageView);
            return imageView;
        }

        @Override
        public int getItemPosition(Object object) {
            // The value equals PagerAdapter.POSITION_NONE, so the pager drops and recreates every
            // page after notifyDataSetChanged.
            return -2; // for reloading items
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }

    /**
     * Only names containing "invoice" after lowercasing are loaded, and the lowercased name is
     * what gets opened, so asset files have to be named in lower case. The single outer catch
     * means the first failing asset ends the loop while keeping the images already loaded, and the
     * adapter is notified in either case.
     */
    private void loadSampleInvoices() {
        drawables.clear();
        AssetManager assetManager = getAssets();
        try {
            for (String f : sampleFileNames) {
                String fileName = f.toLowerCase();
                if (fileName.contains("invoice")) {
                    try (InputStream in = assetManager.open("sampleinvoices" + File.separator + fileName)) {
                        Drawable image = Drawable.createFromStream(in, null);
                        drawables.add(image);
                    }
                }
            }
        } catch (Exception e) {
            if (AppUtils.debugMode) e.printStackTrace();
        }
        pagerAdapter.notifyDataSetChanged();
        viewPager.destroyDrawingCache();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample_invoice_viewer);

        viewPager = findViewById(R.id.pager);
        pagerAdapter = new SampleInvoicePagerAdapter();

        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // Passing true keeps the tabs in step with later adapter changes.
        tabLayout.setupWithViewPager(viewPager, true);
        // Has to be assigned before loadSampleInvoices, which loops over it.
        sampleFileNames = getResources().getStringArray(R.array.assets_list);

        loadSampleInvoices();
    }

}
