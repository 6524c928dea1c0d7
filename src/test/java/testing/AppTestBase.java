package testing;

import android.app.Application;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import app.db.MasterInfoManager;
import app.model.Company;
import stub.BackendServer;

/**
 * Runs each test on a fresh app: the singletons of the app's own classes are dropped (Robolectric gives
 * every test a new application and data folder, but static fields live on), the stand-in backend runs
 * on 127.0.0.1 and the app's server setting points at it, and {@link #signIn()} selects a company the
 * backend knows, as the app has one after sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String TOKEN = "test-company-token";
    protected static BackendServer server;
    private static List<Field> singletons;

    protected Application app;

    @Before
    public void freshApp() throws Exception {
        if (server == null) {
            server = new BackendServer(0, BackendServer.KEYSTORE);
            System.setProperty("billsapp.server.url", server.getUrl());
            System.setProperty("javax.net.ssl.trustStore", BackendServer.KEYSTORE);
            System.setProperty("javax.net.ssl.trustStorePassword", "billsapp");
        }
        for (Field field : singletons()) {
            field.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
    }

    /** Saves and selects a company whose token the backend knows. */
    protected Company signIn() {
        String pubtoken = server.addCompany(TOKEN, "Test Shop", null);
        Company company = new Company("Test Shop", pubtoken, TOKEN, 1, "Owner", "owner@localhost",
                "9876543210", "1", null, null, 1, pubtoken, "IN", -1);
        MasterInfoManager.getInstance(app).saveCompany(company);
        MasterInfoManager.getInstance(app).selectCompany(pubtoken);
        return company;
    }

    /** Static fields holding an instance of their own class (or named like one), in the app's sources. */
    private static List<Field> singletons() throws IOException, ClassNotFoundException {
        if (singletons == null) {
            singletons = new ArrayList<>();
            for (String root : new String[]{"src/main/java", "stubs/android/java"}) {
                Path base = Paths.get(root);
                List<String> names;
                try (Stream<Path> files = Files.walk(base)) {
                    names = files.filter(p -> p.toString().endsWith(".java"))
                            .map(p -> base.relativize(p).toString().replace('/', '.').replaceAll("\\.java$", ""))
                            .collect(Collectors.toList());
                }
                for (String name : names) {
                    Class<?> type;
                    try {
                        type = Class.forName(name, false, AppTestBase.class.getClassLoader());
                    } catch (ClassNotFoundException | LinkageError e) {
                        continue; // kept out of the build
                    }
                    for (Field field : type.getDeclaredFields()) {
                        int mod = field.getModifiers();
                        if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()
                                && (field.getType() == type || field.getName().toLowerCase().contains("instance"))) {
                            field.setAccessible(true);
                            singletons.add(field);
                        }
                    }
                }
            }
        }
        return singletons;
    }
}
