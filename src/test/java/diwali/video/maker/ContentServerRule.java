package diwali.video.maker;

import java.io.File;
import java.net.Socket;
import org.junit.rules.ExternalResource;

/* Runs the content server of stubs/ (java stubs/server/ContentServer.java) on 127.0.0.1:8080, the base URL of
 * stubs/remote-config.json and the Remote Config defaults, for the tests that reach it; one already running is used. */
public class ContentServerRule extends ExternalResource {
    public static final String BASE_URL = "http://127.0.0.1:8080/";
    private Process process;

    @Override
    protected void before() throws Exception {
        if (answers()) {
            return;
        }
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        process = new ProcessBuilder(java, "stubs/server/ContentServer.java", "8080").inheritIO().start();
        for (int i = 0; i < 200 && !answers(); i++) {
            Thread.sleep(100);
        }
    }

    @Override
    protected void after() {
        if (process != null) {
            process.destroy();
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket("127.0.0.1", 8080)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
