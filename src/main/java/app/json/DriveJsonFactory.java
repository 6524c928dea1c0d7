package app.json;

import com.google.api.client.json.gson.GsonFactory;

/** JSON parsing and writing for the Drive client (Gson). */
public class DriveJsonFactory extends GsonFactory {
}
