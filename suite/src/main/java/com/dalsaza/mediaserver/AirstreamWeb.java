/*
 * Runs the desktop login step that comes before the media server starts. The constructor tries to
 * decrypt saved credentials with a stored RSA private key. If none are recovered, it builds a
 * fixed-layout login window; otherwise it logs in straight away with the saved pair. attemptLogin
 * checks the typed fields and starts the thread held in loginThread. performLogin checks internet
 * access, logs in at the server with an AES-encrypted hex password, saves fresh keys on success,
 * and calls onLoginResult, which closes the window and calls startServer. The credentials live in
 * static fields that all these steps share.
 */
package com.dalsaza.mediaserver;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.font.TextAttribute;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketPermission;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import com.dalsaza.mediaserver.startup.StartupInitializer;

/**
 * Acts as the login controller and builds its own JFrame in mainFrame rather than showing itself.
 * The listeners receive this instance and call back into the static helpers below.
 */
public class AirstreamWeb extends JFrame
{
  static boolean loginFlag;
  /**
   * userEmail and userPassword hold the plain login pair, and encryptedPassword holds its AES hex
   * form. launchArgs is stored by main and parsed by startServer.
   */
  private static String[] launchArgs; static String userEmail; static String userPassword; static String encryptedPassword;
  private JLabel backgroundLabel; private JLabel logoLabel; private JLabel panelLabel; private JLabel loginTitleLabel; private JLabel emailFieldBackground; private JLabel passwordFieldBackground; JLabel loadingIconLabel; JLabel connectingLabel; private JLabel registerHintLabel; 
  JButton loginButton; JButton showPasswordButton; 
  /**
   * passwordHidden tracks the show-password toggle, and attemptLogin sets it back to false when it
   * re-masks the field.
   */
  JTextField emailField; JPasswordField passwordField; protected boolean passwordHidden = false;

  /**
   * When this is not the zero char, attemptLogin restores it as the password field's echo char
   * after starting a login.
   */
  protected char echoChar;
  String trimmedEmail;
  private Container contentPane;
  private Dimension screenSize;
  /**
   * attemptLogin starts this thread, and onLoginResult starts the server only while it is still
   * alive.
   */
  Thread loginThread;
  JFrame mainFrame;
  /**
   * Holds the decrypted [email, password] pair, or null when nothing could be read.
   */
  private String[] credentials;
  /**
   * Set to true as soon as the private key file exists, even if decryption later fails. While
   * false, a successful login also opens the UserGuide.
   */
  static boolean registered = false;
  /**
   * Set to true by onLoginResult and by the failure branches of performLogin, and cleared by
   * clearLoginInProgress.
   */
  boolean loginInProgress = false;
  JButton skipLoginButton; private Thread connectThread;
  JLabel loginButtonBackground;
  JLabel loginBackdropLabel;
  /**
   * performLogin sets this to false when the connectivity check succeeds and to true when it falls
   * back to offline login.
   */
  public static boolean offlineMode = false;
  static boolean useDefaultCredentials = false;
  public static String lastEmail;

  /**
   * The steps run in this order: the system command, the one-time construction of the login
   * controller, storing the arguments, and then log rotation with the shutdown hook.
   */
  public static void main(String[] args)
  {
    try
    {
      // Turn off stateful FTP filtering in the Windows firewall
      Process process = Runtime.getRuntime().exec("netsh advfirewall set global StatefulFTP disable");
      // Blocks until the command exits before its output is read.
      process.waitFor();
      BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
      // Drains every output line of the command; each line only triggers Log.reset and its text is
      // not used.
      for (String line = reader.readLine(); line != null; 
        line = reader.readLine())
      {
        Log.reset();
      }
    }
    catch (IOException e)
    {
    }
    catch (InterruptedException e)
    {
    }

    new SocketPermission("localhost:8082-", "accept,connect,listen");
    // Flags.primary is cleared before construction, so a second call of main builds no second
    // controller.
    if (Flags.primary) {
      Flags.primary = false;
      new AirstreamWeb();
    }
    launchArgs = args;

    // rotateLogIfLarge runs while this message is built, and its result is what gets logged.
    Log.addEntry("Delete logfile on size equal to MAXSIZE : " + Log.rotateLogIfLarge());
    Runtime.getRuntime().addShutdownHook(new ShutdownThread());
  }

  /**
   * Returns email, plain password and encrypted password in that order, each wrapped in a new
   * String. All three static fields must be set first, because new String(null) throws
   * NullPointerException.
   */
  public static String[] getCredentials()
  {
    String[] values = new String[3];
    values[0] = new String(userEmail);
    values[1] = new String(userPassword);
    values[2] = new String(encryptedPassword);
    return values;
  }

  public AirstreamWeb() {
    // The config path equals KeyFiles.getAirStreamPath(), the same path that is later opened as
    // the encrypted credentials file.
    File configFolder = new File(getConfigPath());
    if (configFolder.exists()) {
      try {
        File priFolder = new File(KeyFiles.getPriPath());
        if (priFolder.exists()) {
          registered = true;
          Log.reset();
          // Load the stored private key and decrypt the saved "email:password" pair with it
          FileInputStream in = new FileInputStream(KeyFiles.getPriPath());
          DataInputStream dataIn = new DataInputStream(in);
          byte[] keyBytes = new byte[in.available()];
          dataIn.readFully(keyBytes);
          dataIn.close();

          // Reads the PKCS#8 bytes that saveKeys wrote with getEncoded() on an RSA private key.
          PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
          KeyFactory keyFactory = KeyFactory.getInstance("RSA");
          PrivateKey privateKey = keyFactory.generatePrivate(keySpec);

          in = new FileInputStream(KeyFiles.getAirStreamPath());
          byte[] encrypted = new byte[in.available()];
          in.read(encrypted);
          in.close();

          // Decrypts a single RSA block. With the 1024-bit keys made by saveKeys, PKCS#1 padding
          // limits the plaintext to 128 − 11 = 117 bytes.
          Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
          Log.reset();
          cipher.init(Cipher.DECRYPT_MODE, privateKey);
          byte[] decrypted = cipher.doFinal(encrypted);
          Log.reset();
          Log.reset();
          String saved = new String(decrypted, "UTF8");
          if ((saved != null) && (saved.length() > 0)) {
            this.credentials = saved.split(":", 2);
          }
        }
      }
      catch (InvalidKeyException e) {
      }
      catch (IllegalBlockSizeException e) {
      }
      catch (BadPaddingException e) {
      }
      catch (NoSuchAlgorithmException e) {
      }
      catch (InvalidKeySpecException e) {
      }
      catch (IOException e) {
      }
      catch (Exception e)
      {
      }
    }

    // With no usable saved pair, build the interactive login window; otherwise skip the UI
    // entirely.
    if ((this.credentials == null) || (this.credentials.length <= 0))
    {
      this.mainFrame = new JFrame();
      this.screenSize = Toolkit.getDefaultToolkit().getScreenSize();

      this.mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
      this.mainFrame.setTitle("AirStream-Suite");
      this.mainFrame.setIconImage(Toolkit.getDefaultToolkit().getImage(MediaServerWindow.class
        .getResource("/com/dalsaza/mediaserver/" + IconPaths.windowIcon)));

      // Centres a 1000×600 window; on a 1920×1080 screen the origin is (460, 240).
      // setLocationRelativeTo(null) later centres it again.
      this.mainFrame.setBounds(this.screenSize.width / 2 - 500, this.screenSize.height / 2 - 300, 1000, 600);
      this.mainFrame.setResizable(false);
      this.mainFrame.toFront();

      if (OsDetector.isMac()) {
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", "AirStream");
      }

      this.contentPane = this.mainFrame.getContentPane();
      // With a null layout, every component is placed by the absolute bounds set below.
      this.contentPane.setLayout(null);

      this.backgroundLabel = new JLabel(new ImageIcon(AirstreamWeb.class.getResource("/com/dalsaza/mediaserver/res/main_bg.jpg")));
      this.backgroundLabel.setBounds(0, 0, 1000, 600);

      this.logoLabel = new JLabel(new ImageIcon(AirstreamWeb.class.getResource("/com/dalsaza/mediaserver/res/login_logo.png")));
      this.logoLabel.setBounds(425, 10, 151, 151);

      this.panelLabel = new JLabel(new ImageIcon(AirstreamWeb.class.getResource("/com/dalsaza/mediaserver/res/white_bg.png")));
      this.panelLabel.setBounds(205, 190, 588, 368);

      this.loginTitleLabel = new JLabel("Login");
      this.loginTitleLabel.setFont(createTitleFont(35));
      this.loginTitleLabel.setBounds(450, 195, 200, 50);

      this.emailFieldBackground = new JLabel(new ImageIcon(AirstreamWeb.class.getResource("/com/dalsaza/mediaserver/res/text_field_bg.png")));
      this.emailFieldBackground.setBounds(295, 270, 410, 45);

      this.passwordFieldBackground = new JLabel(new ImageIcon(AirstreamWeb.class.getResource("/com/dalsaza/mediaserver/res/text_field_bg.png")));
      this.passwordFieldBackground.setBounds(295, 330, 410, 45);

      this.emailField = new PlaceholderTextField("john@example.com");

      this.emailField.setBorder(BorderFactory.createLineBorder(Color.white, 0));
      this.emailField.setBackground(null);
      this.emailField.setOpaque(false);
      this.emailField.setBounds(325, 270, 360, 45);

      this.passwordField = new PlaceholderPasswordField("password");
      this.passwordField.setBorder(BorderFactory.createLineBorder(Color.white, 0));
      this.passwordField.setBackground(null);
      this.passwordField.setOpaque(false);

      if (!OsDetector.isMac()) {
        OsDetector.isLinux();
      }
      this.passwordField.setBounds(325, 330, 315, 45);

      this.loginButtonBackground = new JLabel(new ImageIcon(AirstreamWeb.class.getResource("/com/dalsaza/mediaserver/res/login.png")));
      this.loginButtonBackground.setBounds(418, 411, 160, 40);

      this.loginButton = new JButton("Login");
      this.loginButton.setBounds(418, 410, 160, 40);
      this.loginButton.setForeground(Color.white);
      this.loginButton.setFont(createTitleFont(17));
      this.loginButton.setFocusPainted(false);

      this.loginButton.setMargin(new Insets(0, 0, 0, 0));
      this.loginButton.setContentAreaFilled(false);
      this.loginButton.setBorderPainted(false);

      this.loginButton.setBackground(null);
      this.loginButton.setOpaque(false);
      this.loginButton.setToolTipText("Press to enter with above credentials");

      this.loadingIconLabel = new JLabel(new ImageIcon(AirstreamWeb.class.getResource("/com/dalsaza/mediaserver/res/ajax-loader.gif")));
      this.loadingIconLabel.setBounds(477, 420, 40, 40);
      this.loadingIconLabel.setVisible(false);

      this.showPasswordButton = new JButton();
      // The Show button gets a wider area on macOS and Linux than on other systems.
      if ((OsDetector.isMac()) || (OsDetector.isLinux()))
        this.showPasswordButton.setBounds(625, 343, 80, 20);
      else {
        this.showPasswordButton.setBounds(635, 343, 48, 20);
      }
      this.showPasswordButton.setFocusPainted(false);

      this.showPasswordButton.setMargin(new Insets(0, 0, 0, 0));
      this.showPasswordButton.setContentAreaFilled(false);
      this.showPasswordButton.setBorderPainted(false);
      this.showPasswordButton.setForeground(Color.darkGray);
      this.showPasswordButton.setFont(createTitleFont(15));

      this.showPasswordButton.setBackground(null);
      this.showPasswordButton.setOpaque(false);

      this.showPasswordButton.setVisible(false);

      this.showPasswordButton.setToolTipText("Makes Password Visible");

      this.showPasswordButton.setText("Show");
      this.showPasswordButton.setForeground(Color.RED);

      this.connectingLabel = new JLabel();
      this.connectingLabel.setBounds(435, 470, 150, 20);
      this.connectingLabel.setFont(createTitleFont(12));
      this.connectingLabel.setText("Connecting Airstream");
      this.connectingLabel.setVisible(false);

      this.loginBackdropLabel = new JLabel(new ImageIcon(AirstreamWeb.class.getResource("/com/dalsaza/mediaserver/res/wlogin.png")));

      this.skipLoginButton = new JButton("Skip Login");
      if ((OsDetector.isWindows()) || (OsDetector.isLinux()))
        this.skipLoginButton.setBounds(418, 490, 160, 40);
      else
        this.skipLoginButton.setBounds(418, 490, 166, 40);
      this.skipLoginButton.setFont(createLightFont(15));
      this.skipLoginButton.setFocusPainted(false);

      this.skipLoginButton.setMargin(new Insets(0, 0, 0, 0));
      this.skipLoginButton.setContentAreaFilled(false);
      this.skipLoginButton.setBorderPainted(false);

      this.skipLoginButton.setBackground(null);
      this.skipLoginButton.setOpaque(false);

      this.skipLoginButton.setToolTipText("Press to enter with default credentials");

      // Underlines the Skip Login text by deriving a font that adds TextAttribute.UNDERLINE to the
      // current attributes.
      Font font = this.skipLoginButton.getFont();
      Map attributes = font.getAttributes();
      attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
      this.skipLoginButton.setFont(font.deriveFont(attributes));

      this.registerHintLabel = new JLabel();
      this.registerHintLabel.setBounds(495, 372, 390, 20);
      this.registerHintLabel.setFont(createLightFont(12));
      this.registerHintLabel.setForeground(Color.gray);
      this.registerHintLabel.setText("( Register From Mobile App First )");
      this.registerHintLabel.setVisible(true);

      // Order matters: with a null layout, components added earlier sit higher in the z-order and
      // are painted on top. That is why each field and button comes before its background image,
      // and backgroundLabel is added last.
      this.contentPane.add(this.logoLabel);
      this.contentPane.add(this.loginTitleLabel);
      this.contentPane.add(this.emailField);

      this.contentPane.add(this.emailFieldBackground);
      this.contentPane.add(this.showPasswordButton);
      this.contentPane.add(this.registerHintLabel);
      this.contentPane.add(this.passwordField);
      this.contentPane.add(this.passwordFieldBackground);

      this.contentPane.add(this.loginButton);
      this.contentPane.add(this.loginButtonBackground);

      this.contentPane.add(this.loadingIconLabel);
      this.contentPane.add(this.connectingLabel);

      this.contentPane.add(this.skipLoginButton);
      this.contentPane.add(this.loginBackdropLabel);

      this.contentPane.add(this.panelLabel);
      this.contentPane.add(this.backgroundLabel);

      this.loginButton.addActionListener(new LoginListener(this));
      this.showPasswordButton.addActionListener(new ShowPasswordListener(this));
      this.emailField.addKeyListener(new EnterKeyListener(this));
      this.passwordField.addKeyListener(new PasswordKeyListener(this));
      this.skipLoginButton.addActionListener(new SubmitListener(this));
      this.skipLoginButton.addMouseListener(new UnderlineMouseListener(this));

      this.mainFrame.setLocationRelativeTo(null);
      this.mainFrame.setVisible(true);
      this.mainFrame.toFront();
      this.loginButton.requestFocus();
    }
    else
    {
      // A saved pair was recovered, so login proceeds without a window.
      userEmail = this.credentials[0];
      lastEmail = userEmail;
      userPassword = this.credentials[1];

      // The built-in default pair is compared case-insensitively and leads to loginWithDefaults;
      // any other pair is logged in by a started MonitorThread.
      if ((userEmail.equalsIgnoreCase("default@mediaserver.example")) && (userPassword.equalsIgnoreCase("DEFAULT_PASSWORD_PLACEHOLDER")))
      {
        loginWithDefaults();
      }
      else {
        this.loginThread = new MonitorThread(this);
        this.loginThread.start();
      }
      if (!registered)
      {
        registered = true;
      }
    }
  }

  /**
   * Stores a new, unstarted VisibilityThread, which attemptLogin then starts. A Thread can be
   * started only once, so each further attempt needs a fresh one, or start() throws
   * IllegalThreadStateException.
   */
  protected final void createLoginThread()
  {
    this.loginThread = new VisibilityThread(this);
  }

  /**
   * If the named family is not installed, AWT substitutes a default font of the same size.
   */
  public static Font createTitleFont(int size)
  {
    return new Font("Century Gothic", Font.PLAIN, size);
  }

  private static Font createLightFont(int size) {
    return new Font("HelveticaNeue-Light", Font.PLAIN, size);
  }

  /**
   * Failures in StartupInitializer are ignored. The server receives the email and the encrypted
   * password, never the plain one.
   */
  static void startServer()
  {
    try {
      StartupInitializer.initialize();
    }
    catch (Exception e) {
    }
    MediaServer.parseArguments(launchArgs);
    MediaServer.parseArguments(launchArgs);
    new MediaServer(userEmail, encryptedPassword, useDefaultCredentials);
  }

  public static String getConfigPath()
  {
    return KeyFiles.getAirStreamPath();
  }

  /**
   * Sets the static credentials to the built-in pair and encrypts it. saveKeys then stores the
   * pair, so the next launch takes the default branch in the constructor. Any exception is
   * swallowed and leaves the current UI as it is.
   */
  final void loginWithDefaults()
  {
    try
    {
      AesEncryptor encryptor = new AesEncryptor();
      userEmail = "default@mediaserver.example";
      userPassword = "DEFAULT_PASSWORD_PLACEHOLDER";
      try
      {
        encryptedPassword = AesEncryptor.toHex(encryptor.encrypt(userPassword));
        Log.reset();

        ServerClient.getInstance();
        ServerClient.getDefaultCode();

        saveKeys();
        if (!registered) {
          new UserGuide();
        }
        onLoginSuccess();
        this.connectThread = new ExitThread(this);
        this.connectThread.start();
      }
      catch (Exception e) {
      }
    }
    catch (Exception e)
    {
    }
  }

  private static boolean isValidEmail(String email) {
    Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);

    Matcher matcher = pattern.matcher(email);
    return matcher.matches();
  }

  /**
   * First restores the login controls if they are hidden. If loginThread has already finished, it
   * returns and the window stays open. Otherwise it disposes the window and starts the server. A
   * null loginThread throws inside the try, which is swallowed, so no server starts.
   */
  final void onLoginResult(int result)
  {
    this.loginInProgress = true;
    if (this.loginButton != null)
    {
      if (!this.loginButton.isVisible())
      {
        this.loginButton.setVisible(true);
        this.skipLoginButton.setVisible(true);
        this.loginButtonBackground.setVisible(true);
        this.loginBackdropLabel.setVisible(true);
        this.loadingIconLabel.setVisible(false);
        this.connectingLabel.setVisible(false);
      }
    }
    try
    {
      if (!this.loginThread.isAlive()) {
        return;
      }
      Log.reset();
      if ((this.mainFrame != null) && 
        (this.mainFrame.isVisible()) && (this.mainFrame != null)) {
        this.mainFrame.dispose();
      }

      startServer();
      this.loginInProgress = true;
    }
    catch (Exception e)
    {
    }
  }

  static void saveKeys()
  {
    String[] credentials = { userEmail, userPassword };

    String text = credentials[0] + ":" + credentials[1];
    try
    {
      // Store a fresh private key and the credentials encrypted with its key pair
      byte[] plain = text.getBytes("UTF-8");
      Log.reset();
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(1024);
      KeyFiles.logKeyPair = generator.generateKeyPair();
      Log.reset();
      byte[] privateKey = KeyFiles.logKeyPair.getPrivate().getEncoded();
      FileOutputStream out = new FileOutputStream(KeyFiles.getPriPath());
      out.write(privateKey);
      out.close();

      KeyFiles.saveEncryptedKey(plain, KeyFiles.logKeyPair);
    }
    catch (InvalidKeyException e) {
    }
    catch (NoSuchAlgorithmException e) {
    }
    catch (NoSuchPaddingException e) {
    }
    catch (IllegalBlockSizeException e) {
    }
    catch (BadPaddingException e) {
    }
    catch (UnsupportedEncodingException e) {
    }
    catch (FileNotFoundException e) {
    }
    catch (IOException e)
    {
    }
  }

  /**
   * Switches to the system look and feel before the popup is built, so the popup takes that style.
   */
  final void onLoginSuccess()
  {
    setSystemLookAndFeel();
    new LoginPopup("Login successful");
  }

  /**
   * The dialog is modal, so the calling thread waits until the user closes it. A null parent
   * centres it on the screen.
   */
  final void showError(String message, String title)
  {
    setSystemLookAndFeel();
    JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE, new ImageIcon(AirstreamWeb.class
      .getResource("/com/dalsaza/mediaserver/res/alert.png")));
  }

  /**
   * Affects only components created afterwards. On any listed failure, the current look and feel
   * stays.
   */
  private static void setSystemLookAndFeel()
  {
    try
    {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (ClassNotFoundException e) {
    }
    catch (InstantiationException e) {
    }
    catch (IllegalAccessException e) {
    }
    catch (UnsupportedLookAndFeelException e) {
    }
  }

  static void setButtonState(JButton button, Color color, String text)
  {
    button.setForeground(color);
    button.setText(text);
  }

  /**
   * Probes the URL stored under INTERNET_CHECK_URL with a 10-second connect timeout. getContent
   * forces the request to be made. Any IOException, including an unknown host, yields false.
   */
  static boolean checkInternetConnection()
  {
    try
    {
      Properties urlConfig = ServerClient.getInstance().loadUrlConfig();
      URL url = new URL(urlConfig.getProperty("INTERNET_CHECK_URL"));

      HttpURLConnection connection = (HttpURLConnection)url.openConnection();
      connection.setConnectTimeout(10000);
      connection.getContent();
      connection.disconnect();
      return true;
    }
    catch (UnknownHostException e)
    {
      Log.reset();
    }
    catch (IOException e)
    {
      Log.reset();
    }
    return false;
  }

  /**
   * Clears the in-progress flag; the loginDone argument is not read.
   */
  static void clearLoginInProgress(AirstreamWeb web, boolean loginDone)
  {
    web.loginInProgress = false;
  }

  // Validates the entered credentials and starts the login thread
  static void attemptLogin(AirstreamWeb web)
  {
    // Placeholder text is compared case-insensitively, so an untouched field counts as empty.
    if ((!web.emailField.getText().isEmpty()) && (!web.emailField.getText().equalsIgnoreCase("john@example.com")))
    {
      if (!isValidEmail(web.emailField.getText().trim())) {
        web.showError("email-id type not correct.", "LoginError");
        return;
      }
      // The password must be non-empty and must differ from the "Password" placeholder in any
      // letter case.
      if ((web.passwordField.getPassword().length != 0) && (!web.passwordField.getText().equalsIgnoreCase("Password")))
      {
        if ((!web.emailField.getText().isEmpty()) && (!web.emailField.getText().equalsIgnoreCase("john@example.com"))
          && (web.passwordField.getPassword().length != 0) && (!web.passwordField.getText().equalsIgnoreCase("Password")))
        {
          // Enforces a six-character minimum; for example, "abc12" (5 chars) is rejected with an
          // error.
          if (web.passwordField.getPassword().length < 6) {
            web.showError("Password too short(should be 6 chars min.)", "LoginError");
            return;
          }
          userEmail = web.emailField.getText().trim();
          web.trimmedEmail = web.emailField.getText().trim();
          lastEmail = web.trimmedEmail;
          if (isValidEmail(userEmail))
          {
            char[] password = web.passwordField.getPassword();
            userPassword = new String(password);
            // Hides the buttons and shows the spinner before the thread starts, so the user cannot
            // submit twice from the UI.
            web.loginButton.setVisible(false);
            web.skipLoginButton.setVisible(false);
            web.loginButtonBackground.setVisible(false);
            web.loginBackdropLabel.setVisible(false);
            web.loadingIconLabel.setVisible(true);
            web.connectingLabel.setVisible(true);
            web.loginThread.start();
            // After the thread starts, masks the password again and resets the Show button, if an
            // echo char was saved.
            if (web.echoChar != '\0') {
              web.passwordField.setEchoChar(web.echoChar);
              setButtonState(web.showPasswordButton, Color.RED, "Show");
              web.passwordHidden = false;
              return;
            }
          }
          else
          {
            web.connectingLabel.setVisible(false);
            web.loginButton.setVisible(true);
            web.skipLoginButton.setVisible(true);
            web.loginButtonBackground.setVisible(true);
            web.loginBackdropLabel.setVisible(true);
            web.loadingIconLabel.setVisible(false);
            web.showError("Email-id type not correct.", "LoginError");
          }
          return;
        }
        Log.reset();
        web.connectingLabel.setVisible(false);
        web.loginButton.setVisible(true);
        web.skipLoginButton.setVisible(true);
        web.loginButtonBackground.setVisible(true);
        web.loginBackdropLabel.setVisible(true);
        web.loadingIconLabel.setVisible(false);
        web.showError("Enter email-id and password to login.", "LoginError");
        return;
      }
      web.showError("Enter password to login.", "LoginError");
      return;
    }
    web.showError("Enter email-id to login.", "LoginError");
  }

  /**
   * Same as setButtonState; the web argument is not read.
   */
  static void applyButtonState(AirstreamWeb web, JButton button, Color color, String text)
  {
    setButtonState(button, color, text);
  }

  // Logs in at the server when online, otherwise continues in offline mode
  static void performLogin(AirstreamWeb web)
  {
    try
    {
      if (checkInternetConnection())
      {
        offlineMode = false;
        AesEncryptor encryptor = new AesEncryptor();
        try
        {
          // The server receives only the hex form of the AES-encrypted password.
          encryptedPassword = AesEncryptor.toHex(encryptor.encrypt(userPassword));
          Log.reset();
          int code = ServerClient.getInstance().login(userEmail, encryptedPassword);
          // Restores the login controls before the result code is checked, so every failure branch
          // leaves the window usable.
          if ((web.loginButton != null) && (!web.loginButton.isVisible()))
          {
            web.loginButton.setVisible(true);
            web.skipLoginButton.setVisible(true);
            web.loginButtonBackground.setVisible(true);
            web.loginBackdropLabel.setVisible(true);
            web.connectingLabel.setVisible(false);
            web.loadingIconLabel.setVisible(false);
          }
          // Code 0 means success. The new keys are saved, the UserGuide is shown on a first run,
          // and onLoginResult then starts the server.
          if (code == 0)
          {
            saveKeys();
            if (!registered) {
              new UserGuide();
            }
            web.onLoginSuccess();
            web.onLoginResult(1);
            return;
          }
          // Code 4 is reported as bad credentials, and server controller state is reset when a
          // saved key exists. Any other code gives the generic retry message.
          if (code == 4)
          {
            web.loginInProgress = true;
            if (registered) {
              ServerController.resetState();
              Log.reset();
            }
            web.showError("Invalid username or password \nPlease register from mobile app first", "Login");
            return;
          }
          web.loginInProgress = true;
          web.showError("Cannot login try again later..", "Login");
          return;
        }
        catch (Exception e)
        {
          web.loginInProgress = true;
          web.loginButton.setVisible(true);
          web.skipLoginButton.setVisible(true);
          web.loginButtonBackground.setVisible(true);
          web.loginBackdropLabel.setVisible(true);
          web.connectingLabel.setVisible(false);
          web.loadingIconLabel.setVisible(false);
          web.showError("Cannot login try again later..", "Login");
          return;
        }
      }
      // Without connectivity, the typed credentials are not checked against the server. They are
      // still encrypted and passed on, and onLoginResult starts the server in offline mode.
      offlineMode = true;
      AesEncryptor encryptor = new AesEncryptor();
      encryptedPassword = AesEncryptor.toHex(encryptor.encrypt(userPassword));
      Log.reset();
      web.onLoginResult(1);
      Log.reset();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Delegates to startServer; the web argument is not read.
   */
  static void startServerFor(AirstreamWeb web)
  {
    startServer();
  }
}
