/*
 * Entry point and session controller for the desktop client, kept as one eagerly built singleton.
 * main picks a default config path for the platform, parses the options, and runs initialize on
 * the calling thread. It then queues start on the Swing event thread, which shows the login
 * dialog; the dialog reports credentials through login, and start then checks versions and opens
 * the main frame or exits. Stored passwords are encrypted and decrypted with AES-GCM under a
 * master key that is lazily loaded or created in the credential store and cached in masterKey.
 * restart tears down the frame and client and runs start again.
 */
package org.dravevo.zms;

import com.formdev.flatlaf.themes.FlatMacDarkLaf;
import com.formdev.flatlaf.themes.FlatMacLightLaf;
import com.formdev.flatlaf.util.SystemInfo;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.dravevo.credentialstorage.SecretStore;
import org.dravevo.credentialstorage.StorageProvider;
import org.dravevo.credentialstorage.model.StoredCredential;
import org.dravevo.zms.api.core.APIConstants;
import org.dravevo.zms.client.DravevoZMSClient;
import org.dravevo.zms.client.ConnectionChangeReason;
import org.dravevo.zms.client.ConnectionState;
import org.dravevo.zms.ui.LoginDialog;
import org.dravevo.zms.ui.MainFrame;
import org.dravevo.zms.ui.theme.OSThemeDetector;
import org.dravevo.zms.util.ConfigUtil;
import org.dravevo.zms.util.Log;
import org.dravevo.zms.util.ResourceUtil;

public class DravevoZMS {
    private static final DravevoZMS INSTANCE = new DravevoZMS();
    private static final String LOG_TAG = DravevoZMS.class.getSimpleName();
    /**
     * Joins the Base64 IV and ciphertext; "$" is not in the standard Base64 alphabet, so a
     * well-formed stored value splits into exactly two parts.
     */
    private static final String IV_PASSWORD_SEPARATOR = "$";

    private ClientConfig config;
    private MainFrame frame;
    private DravevoZMSClient client;
    /**
     * With an unbounded LinkedBlockingQueue, ThreadPoolExecutor adds threads beyond the core size
     * only when the queue is full, so submitted tasks run one at a time, in order, on a single
     * worker.
     */
    private final ExecutorService backgroundExecutor = new ThreadPoolExecutor(
            1,
            Runtime.getRuntime().availableProcessors(),
            0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>()
    );
    private List<BufferedImage> iconImages;

    private final SecretStore<StoredCredential> credentialStore;
    /**
     * Filled lazily by getOrCreateMasterKey and reused by every later encrypt or decrypt call.
     */
    private SecretKey masterKey;

    public DravevoZMS() {
        // The store may be null, and getOrCreateMasterKey checks for that before each use.
        credentialStore = StorageProvider.getCredentialStorage(true, StorageProvider.SecureOption.REQUIRED);
    }

    public static void main(String[] args) {
        // Parse command line args
        OptionParser parser = new OptionParser();
        String configDir;

        // Windows uses the APPDATA folder and other systems use ~/.config; either way the default
        // config file is client.json inside that folder.
        if (SystemInfo.isWindows) {
            configDir = Paths.get(System.getenv("APPDATA"), APIConstants.PROJECT_NAME_NO_SPACES).toString();
        } else {
            configDir = Paths.get(System.getProperty("user.home"), ".config", APIConstants.PROJECT_NAME_LOWERCASE_NO_SPACES).toString();
        }

        parser.accepts("config").withRequiredArg().ofType(String.class).describedAs("Config file location")
                .defaultsTo(Paths.get(configDir, "client.json").toString());

        parser.accepts("help").forHelp();
        OptionSet options = parser.parse(args);

        if (options.has("help")) {
            try {
                parser.printHelpOn(System.out);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Failed to print help", e);
            }
            return;
        }

        // initialize finishes on the main thread before start is queued, so config and theme are
        // in place when the login dialog is built.
        INSTANCE.initialize((String) options.valueOf("config"));
        SwingUtilities.invokeLater(INSTANCE::start);
    }

    public static DravevoZMS getInstance() {
        return INSTANCE;
    }

    public ClientConfig getConfig() {
        return config;
    }

    public DravevoZMSClient getClient() {
        return client;
    }

    public ExecutorService getBackgroundExecutor() {
        return backgroundExecutor;
    }

    /**
     * Handed to LoginDialog as its callback. On a failed connect, client is reset to null so start
     * can tell no session exists. The listener is only registered after a successful connect.
     */
    private boolean login(LoginDialog dialog, String url, String username, char[] password) {
        client = new DravevoZMSClient(url, username, password);

        Log.i(LOG_TAG, "API URL: " + url);
        Log.i(LOG_TAG, "Username: " + username);

        if (!client.connect()) {
            client = null;
            return false;
        }
        Log.i(LOG_TAG, "Successfully connected");

        client.registerListener((newState, reason) -> {
            // Any disconnect except one requested through DISCONNECT_REQUEST shows an error and
            // reruns the login flow on the event thread.
            if (newState == ConnectionState.DISCONNECTED && reason != ConnectionChangeReason.DISCONNECT_REQUEST) {
                SwingUtilities.invokeLater(() -> {
                    ResourceBundle uiBundle = ResourceBundle.getBundle("ui");

                    JOptionPane.showMessageDialog(dialog, uiBundle.getString("error_connection_lost"),
                            uiBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
                    restart();
                });
            }
        });
        return true;
    }

    /**
     * The look and feel is applied first. Every open window is then refreshed so windows already
     * on screen switch too; the refresh runs even if applying the theme failed.
     */
    private void applyTheme(boolean isDark) {
        try {
            UIManager.setLookAndFeel(isDark ? new FlatMacDarkLaf() : new FlatMacLightLaf());
            Log.d(LOG_TAG, "Successfully applied " + (isDark ? "Dark" : "Light") + " theme");
        } catch (UnsupportedLookAndFeelException e) {
            Log.e(LOG_TAG, "Failed to apply " + (isDark ? "Dark" : "Light") + " theme", e);
        }
        for (Window window : Window.getWindows())
            SwingUtilities.updateComponentTreeUI(window);
    }

    /**
     * Loads the five icon sizes once; later calls return the same list.
     */
    public List<BufferedImage> getIconImages() {
        if (iconImages != null) {
            return iconImages;
        }

        iconImages = new ArrayList<>();
        for (int resolution : List.of(16, 32, 64, 96, 128)) {
            iconImages.add(ResourceUtil.getImage("dravevo_io_" + resolution + ".png"));
        }
        return iconImages;
    }

    /**
     * Returns null when there is no store or the key cannot be generated or saved, and
     * encryptPassword and decryptPassword then return null as well. The key is stored under the
     * program_name text from the ui bundle, with the user set to MasterKey.
     */
    private SecretKey getOrCreateMasterKey() {
        if (credentialStore == null) {
            Log.w(LOG_TAG, "Secure credential store not available");
            return null;
        }

        if (masterKey != null) {
            return masterKey;
        }

        ResourceBundle uiBundle = ResourceBundle.getBundle("ui");
        String credentialName = uiBundle.getString("program_name");
        String keyName = "MasterKey";

        StoredCredential credential = credentialStore.get(credentialName);
        if (credential == null) {
            Log.i(LOG_TAG, "Generating new master key");
            try {
                KeyGenerator keyGen = KeyGenerator.getInstance("AES");
                // A 256-bit AES key is saved as 32 bytes, which Base64 encodes to 44 characters.
                keyGen.init(256);
                masterKey = keyGen.generateKey();
            } catch (NoSuchAlgorithmException e) {
                Log.e(LOG_TAG, "Failed to generate master key", e);
                return null;
            }

            credential = new StoredCredential(keyName, Base64.getEncoder().encodeToString(masterKey.getEncoded()).toCharArray());
            if (!credentialStore.add(credentialName, credential)) {
                Log.e(LOG_TAG, "Failed to store master key");
                // Dropping a key that could not be saved means no password is encrypted under a
                // key that the next run could not load.
                masterKey = null;
            }
            credential.clear();
        } else {
            // Turns the stored Base64 text back into the raw key bytes written when the key was
            // first generated.
            byte[] keyBytes = Base64.getDecoder().decode(new String(credential.getPassword()));
            masterKey = new SecretKeySpec(keyBytes, "AES");
            credential.clear();
        }
        return masterKey;
    }

    /**
     * Both directions share this setup: a 128-bit GCM tag and the given IV. A null result means
     * setup failed, and callers pass that on as null.
     */
    private Cipher initPasswordCipher(SecretKey key, byte[] iv, int opmode) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            GCMParameterSpec spec = new GCMParameterSpec(128, iv);
            cipher.init(opmode, key, spec);

            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException e) {
            Log.e(LOG_TAG, "Failed to initialize cipher", e);
            return null;
        }
    }

    /**
     * Returns "base64(iv)$base64(ciphertext)". The ciphertext includes the 16-byte GCM tag. For
     * the password "abc", the 12-byte IV encodes to 16 characters and the 3 + 16 = 19 bytes encode
     * to 28 characters, so 45 characters in all.
     */
    public String encryptPassword(char[] password) {
        SecretKey key = getOrCreateMasterKey();
        if (key == null || password == null) {
            return null;
        }

        // Each call draws a fresh 12-byte IV. Encrypting the same password twice therefore gives
        // different strings, and decryptPassword reads the IV back from the stored value.
        byte[] iv = new byte[12];
        try {
            SecureRandom.getInstanceStrong().nextBytes(iv);
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOG_TAG, "Failed to generate IV", e);
            return null;
        }

        Cipher cipher = initPasswordCipher(key, iv, Cipher.ENCRYPT_MODE);
        if (cipher == null) {
            return null;
        }

        byte[] cipherText;
        try {
            cipherText = cipher.doFinal(new String(password).getBytes(StandardCharsets.UTF_8));
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            Log.e(LOG_TAG, "Failed to encrypt password", e);
            return null;
        }

        return Base64.getEncoder().encodeToString(iv) + IV_PASSWORD_SEPARATOR + Base64.getEncoder().encodeToString(cipherText);
    }

    /**
     * A wrong key or altered data fails the GCM tag check in doFinal, which surfaces as a
     * BadPaddingException and returns null.
     */
    public char[] decryptPassword(String encrypted) {
        SecretKey key = getOrCreateMasterKey();
        if (key == null || encrypted == null) {
            return null;
        }

        // String.split takes a regular expression in which "$" means end of input, so the
        // separator is quoted to match it literally.
        String[] parts = encrypted.split(Pattern.quote(IV_PASSWORD_SEPARATOR));
        if (parts.length != 2) {
            Log.e(LOG_TAG, "Invalid encrypted password (len=" + parts.length + ")");
            return null;
        }

        String ivString = parts[0];
        String cipherTextString = parts[1];

        byte[] iv = Base64.getDecoder().decode(ivString);
        byte[] cipherText = Base64.getDecoder().decode(cipherTextString);

        Cipher cipher = initPasswordCipher(key, iv, Cipher.DECRYPT_MODE);
        if (cipher == null) {
            return null;
        }

        byte[] plainTextBytes;
        try {
            plainTextBytes = cipher.doFinal(cipherText);
        } catch (IllegalBlockSizeException | BadPaddingException e) {
            Log.e(LOG_TAG, "Failed to decrypt password", e);
            return null;
        }
        return new String(plainTextBytes, StandardCharsets.UTF_8).toCharArray();
    }

    private void initialize(String configPath) {
        // ConfigUtil is given ClientConfig::new, which starts with an empty url and username and
        // no stored password.
        config = ConfigUtil.loadConfig(configPath, ClientConfig.class, ClientConfig::new);
        // configPath is transient, so it is set on the loaded object here from the path actually
        // used.
        config.configPath = configPath;

        OSThemeDetector themeDetector = OSThemeDetector.getInstance();
        applyTheme(themeDetector.isDark());
        // OS theme changes may be reported off the event thread, so they are re-applied through
        // invokeLater.
        themeDetector.registerListener(isDark -> SwingUtilities.invokeLater(() -> applyTheme(isDark)));

        // The hook runs stop on JVM exit, including the System.exit calls in start, so an open
        // connection is disconnected.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Log.i(LOG_TAG, "Shutting down");
            stop();
        }));
    }

    public void start() {
        Log.i(LOG_TAG, "Starting login dialog");
        LoginDialog loginDialog = new LoginDialog(this, this::login);

        ResourceBundle uiBundle = ResourceBundle.getBundle("ui");
        loginDialog.setIconImages(getIconImages());
        loginDialog.setTitle(uiBundle.getString("dialog_login_title"));
        loginDialog.setAlwaysOnTop(true);
        loginDialog.setResizable(false);
        loginDialog.start();

        // client is non-null here only after a successful login call: login clears it on failure,
        // and restart clears it before calling start.
        if (client != null)
        {
            Log.i(LOG_TAG, "Checking server version");
            int serverVersion = client.getVersion();
            // The client check wins the message choice. If both versions are too old,
            // error_outdated_client is shown. If only the server is, say version 3 against a
            // minimum of 4, error_outdated_server is shown.
            boolean serverSupported = serverVersion >= client.getMinSupportedServerVersion();
            boolean clientSupported = client.getCurrentClientVersion() >= client.getMinSupportedClientVersion();

            if (!serverSupported || !clientSupported)
            {
                JOptionPane.showMessageDialog(loginDialog, uiBundle.getString(!clientSupported ? "error_outdated_client" : "error_outdated_server"),
                        uiBundle.getString("error"), JOptionPane.ERROR_MESSAGE);
                System.exit(0);
            }

            Log.i(LOG_TAG, "Starting main frame");
            frame = new MainFrame(this);
            frame.start();
        }
        else
        {
            Log.i(LOG_TAG, "Not logged in");
            System.exit(0);
        }
    }

    /**
     * Called from the shutdown hook and from restart; it does nothing when no client exists.
     */
    public void stop() {
        if (client != null) {
            client.disconnect();
        }
    }

    /**
     * Closing with exit-on-close turned off disposes the main frame without ending the JVM. Then
     * the client is disconnected and dropped, so that start() sees whether the new login worked,
     * and the login flow runs again.
     */
    public void restart() {
        if (frame != null) {
            frame.setExitOnClose(false);
            frame.getFrame().dispatchEvent(new WindowEvent(frame.getFrame(), WindowEvent.WINDOW_CLOSING));
        }
        stop();
        // Clearing client before start keeps the old session from passing the check in start if
        // the new login does not succeed.
        client = null;
        start();
    }
}
