package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.json.DriveJsonFactory;
import app.metrics.MetricsFactory;

/** The Drive client, set up as the backup tasks do, keeps and returns app-data files on the Drive replacement. */
@RunWith(RobolectricTestRunner.class)
public class DriveReplacementTest {
    private Process server;

    @After
    public void stop() {
        System.clearProperty(GoogleSignIn.ACCOUNT_SETTING);
        System.clearProperty(MetricsFactory.DRIVE_URL_SETTING);
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void backupFilesRoundTrip() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(GoogleSignIn.getLastSignedInAccount(context));

        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/drive/DriveServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().contains("listening"));
        System.setProperty(MetricsFactory.DRIVE_URL_SETTING, "http://127.0.0.1:" + port + "/");
        System.setProperty(GoogleSignIn.ACCOUNT_SETTING, "shop@example.com");

        DriveAccountCredential credential = DriveAccountCredential.usingScopes(
                context, Collections.singleton("https://www.googleapis.com/auth/drive.appdata"));
        credential.setSelectedAccount(GoogleSignIn.getLastSignedInAccount(context).getAccount());
        Drive drive = new Drive.Builder(MetricsFactory.create(), new DriveJsonFactory(), credential)
                .setApplicationName("test").build();

        java.io.File local = java.io.File.createTempFile("master", ".gz");
        Files.write(local.toPath(), new byte[]{1, 2, 3});
        File meta = new File();
        meta.setParents(Collections.singletonList("appDataFolder"));
        meta.setName("master.db");
        String id = drive.files().create(meta, new FileContent("application/gzip", local)).execute().getId();
        Files.write(local.toPath(), new byte[]{4, 5, 6, 7});
        drive.files().update(id, null, new FileContent("application/gzip", local)).execute();

        FileList found = drive.files().list()
                .setQ("mimeType = 'application/gzip' and name = 'master.db' and trashed = false")
                .setSpaces("appDataFolder").setFields("nextPageToken, files(id, name)").execute();
        assertEquals(id, found.getFiles().get(0).getId());
        assertEquals(Long.valueOf(4), found.getFiles().get(0).getSize());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        drive.files().get(id).executeMediaAndDownloadTo(out);
        assertEquals(4, out.toByteArray()[0]);

        drive.files().delete(id).execute();
        assertTrue(drive.files().list().setSpaces("appDataFolder").setFields("*").execute().getFiles().isEmpty());
    }
}
