/*
 * Downloads one product image in two steps. First, a token-authenticated post asks the server for
 * a download URL for the key's product token and image index. Then that URL is streamed into a
 * file under the app's files directory, named by the key's buildKey value. The instance field
 * imageFileName carries that name from downloadProductImage to saveToFile. Both steps hold the
 * class-wide lock, which the same thread may re-enter, so downloads across all instances run one
 * at a time. Failures end in false rather than an exception.
 */
package app.sync;

import app.R;
import android.content.Context;
import android.util.Log;

import app.model.ProductImageKey;
import app.storage.PreferenceStore;
import app.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductImageDownloader 
{
	private static final String downloadUrl = ServerConfig.getInstance().getBaseUrl()+"/getdownloadproductimageurl";
	private PreferenceStore settings;
	private Context context;
	/**
	 * Set inside the class lock by downloadProductImage and read by saveToFile; it holds the file
	 * name only, not a path.
	 */
	private String imageFileName;
	
	public ProductImageDownloader(Context context) {
		super();
		this.context = context;
		settings = PreferenceStore.getInstance(context);
	}

	/**
	 * Fetches the image from the given server URL and saves it to a file.
	 * 
	 * @param logoImageURL URL of the image
	 * @return true if the image was saved
	 */
	private boolean fetchImage(String logoImageURL) {
		
		boolean needsUpgrade = settings.getBoolean(context.getString(R.string.needsupgrade), false);
		if (needsUpgrade) 
		{
			Log.e("GetLogoDetails", "App needs to be upgraded");
			return false;
		}

		// downloadProductImage already holds this same lock when it calls here, so re-entry does
		// not block.
		synchronized (ProductImageDownloader.class) 
		{
			InputStream in = null;
			try 
			{
				ApiClient server = ApiClient.getInstance(context);
				in = server.openStream(logoImageURL);
				// Success needs both a non-null stream and a non-null path from saveToFile, which
				// returns null when the copy fails.
				if(in != null && saveToFile(in) != null)
					return true;
				else
					Log.e("GetLogoDetails", "encoded image came empty from server");
			}
			catch (Exception e) 
			{
				if (AppUtils.debugMode)
					e.printStackTrace();
				Log.d("GetLogoDetails", "fetchImage passed invalid URL: " + logoImageURL);
			}
			finally
			{
				try {
					if (in != null)
						in.close();
				} catch (Exception e) {
					if (AppUtils.debugMode)
						e.printStackTrace();
				}
			}
			
		}	
		return false;

	}
	
	private String saveToFile(InputStream in) {

		// The target directory is the files directory plus the imagedirname resource, created with
		// any missing parents before the file is opened.
		String logoFileLocation = context.getFilesDir().getAbsoluteFile()
				+ File.separator + context.getString(R.string.imagedirname);

		File dir = new File(logoFileLocation);
		if (!dir.exists())
			dir.mkdirs();

		File f = new File(logoFileLocation, imageFileName);

		FileOutputStream fstr = null;
		String fname = null;

		try {
			fname = f.getAbsolutePath();

			fstr = new FileOutputStream(f);
			byte[] buf = new byte[1024];
			int read = 0;
			// Copies in 1024-byte chunks until read returns -1. If an exception occurs mid-copy,
			// fname becomes null, but bytes already written stay in the file.
			while((read = in.read(buf)) != -1)
				fstr.write(buf, 0, read);

		} catch (Exception e) {
			if (AppUtils.debugMode)
				e.printStackTrace();
			fname = null;
		}
		finally{
			
			try {
				if(fstr != null)
					fstr.close();
			} catch (Exception e) {
				if (AppUtils.debugMode)
					e.printStackTrace();
			}
		}

		return fname;
	}

	public boolean downloadProductImage(ProductImageKey key) 
	{
			
		boolean needsUpgrade = settings.getBoolean(context.getString(R.string.needsupgrade), false);
		if (needsUpgrade) 
		{
			Log.e("GetLogoDetails", "App needs to be upgraded");
			return false;
		}
		
		synchronized (ProductImageDownloader.class)
		{
			// Must be set before fetchImage runs, because saveToFile names the output file from
			// this field.
			imageFileName = key.buildKey();
			String token = AppUtils.getAuthToken(context);
			
			if (token != null) 
			{
				ApiClient client = ApiClient.getInstance(context);
				JSONArray jsonArray;
				String strMessage = null;
				
				try 
				{
					HashMap<String, String> params = new HashMap<>();
					params.put("token", token);
					params.put("producttoken", key.getProductToken());
					params.put("imageindex", key.getImageIndex());
					jsonArray = client.post(downloadUrl, params);
					
        			if(jsonArray != null) 
        			{
        				JSONObject jsonObject = jsonArray.getJSONObject(0);
    					int serverMessage = jsonObject.getInt("last_error");
    					if(0 == serverMessage)
    					{
    						
    						// Element 1 of the reply must hold an array under
    						// getdownloadproductimageurl. Only its first entry's
    						// downloadproductimageurl is used, and an empty array returns false.
    						jsonArray = jsonArray.getJSONObject(1).getJSONArray("getdownloadproductimageurl");
    	    				JSONObject json;
    	    				String logoImageURL = null;
    	    					
    	    				if(jsonArray.length() > 0)
    	    				{
    	    					json = jsonArray.getJSONObject(0);
        	    				logoImageURL = json.getString("downloadproductimageurl");
        	    				if (logoImageURL != null) 
        	    					return fetchImage(logoImageURL);
    	    				}
    	    				return false;
    					}
    					else if(1001 == serverMessage)
    					{
    						Log.e("GetLogoDetails", "Authentication failure");
    				        AppUtils.refreshSelectedCompany(context);
    						return false;
    					}
    					else
    					{
    						strMessage = "Server error: " + serverMessage;
    					}
        			}
        			else
        			{
        				strMessage = "Null response from server";
        			}
        			Log.e("GetLogoDetails", strMessage);
        			
				} 
				catch (Exception e) 
				{
					if (AppUtils.debugMode)
						e.printStackTrace();
				}
				
			}
			else 
			{
				Log.e("GetLogoDetails", "Invalid token");
			}		
			return false;
		}
	}
	
}
