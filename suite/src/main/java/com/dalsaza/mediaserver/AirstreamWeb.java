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

public class AirstreamWeb extends JFrame
{
  static boolean loginFlag;
  private static String[] launchArgs; static String userEmail; static String userPassword; static String encryptedPassword;
  private JLabel backgroundLabel; private JLabel logoLabel; private JLabel panelLabel; private JLabel loginTitleLabel; private JLabel emailFieldBackground; private JLabel passwordFieldBackground; JLabel loadingIconLabel; JLabel connectingLabel; private JLabel registerHintLabel; 
  JButton loginButton; JButton showPasswordButton; 
  JTextField emailField; JPasswordField passwordField; protected boolean passwordHidden = false;

  protected char echoChar;
  String trimmedEmail;
  private Container contentPane;
  private Dimension screenSize;
  Thread loginThread;
  JFrame mainFrame;
  private String[] credentials;
  static boolean registered = false;
  boolean loginInProgress = false;
  JButton skipLoginButton; private Thread connectThread;
  JLabel loginButtonBackground;
  JLabel loginBackdropLabel;
  public static boolean offlineMode = false;
  static boolean useDefaultCredentials = false;
  public static String lastEmail;

  public static void main(String[] paramArrayOfString)
  {
    try
    {
      // Turn off stateful FTP filtering in the Windows firewall
      Process localProcess = Runtime.getRuntime().exec("netsh advfirewall set global StatefulFTP disable");
      localProcess.waitFor();
      BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(localProcess.getInputStream()));
      for (String str = localBufferedReader.readLine(); str != null; 
        str = localBufferedReader.readLine())
      {
        Log.reset();
      }
    }
    catch (IOException localIOException)
    {
    }
    catch (InterruptedException localInterruptedException)
    {
    }

    new SocketPermission("localhost:8082-", "accept,connect,listen");
    if (Flags.primary) {
      Flags.primary = false;
      new AirstreamWeb();
    }
    launchArgs = paramArrayOfString;

    Log.addEntry(new StringBuilder("Delete logfile on size equal to MAXSIZE : ").append(Log.rotateLogIfLarge()).toString());
    Runtime.getRuntime().addShutdownHook(new ShutdownThread());
  }

  public static String[] getCredentials()
  {
    String[] arrayOfString = new String[3];
    arrayOfString[0] = new String(userEmail);
    arrayOfString[1] = new String(userPassword);
    arrayOfString[2] = new String(encryptedPassword);
    return arrayOfString;
  }

  public AirstreamWeb() {
    String str1 = "";
    String str2 = getConfigPath();
    str1 = str2;
    File localFile = new File(str1);
    if (localFile.exists()) {
      try {
        File localObject1 = new File(new StringBuilder(String.valueOf(System.getProperty("user.home"))).append(File.separator).append(".pri").append(File.separator).append(File.separator).toString());
        if (localObject1.exists()) {
          registered = true;
          Log.reset();
          // Load the stored private key and decrypt the saved "email:password" pair with it
          FileInputStream localFileInputStream = new FileInputStream(KeyFiles.getPriPath());
          DataInputStream localDataInputStream = new DataInputStream(localFileInputStream);
          byte[] arrayOfByte = new byte[localFileInputStream.available()];
          localDataInputStream.readFully(arrayOfByte);
          localDataInputStream.close();

          PKCS8EncodedKeySpec localPKCS8EncodedKeySpec = new PKCS8EncodedKeySpec(arrayOfByte);
          KeyFactory localKeyFactory = KeyFactory.getInstance("RSA");
          PrivateKey localPrivateKey = localKeyFactory.generatePrivate(localPKCS8EncodedKeySpec);

          localFileInputStream = new FileInputStream(KeyFiles.getAirStreamPath());
          byte[] arrayOfByte2 = new byte[localFileInputStream.available()];
          localFileInputStream.read(arrayOfByte2);
          localFileInputStream.close();

          Cipher localCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
          Log.reset();
          localCipher.init(2, localPrivateKey);
          byte[] arrayOfByte3 = localCipher.doFinal(arrayOfByte2);
          Log.reset();
          Log.reset();
          String str3 = new String(arrayOfByte3, "UTF8");
          if ((str3 != null) && (str3.length() > 0)) {
            this.credentials = str3.split(":", 2);
          }
        }
      }
      catch (InvalidKeyException localInvalidKeyException) {
      }
      catch (IllegalBlockSizeException localIllegalBlockSizeException) {
      }
      catch (BadPaddingException localBadPaddingException) {
      }
      catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
      }
      catch (InvalidKeySpecException localInvalidKeySpecException) {
      }
      catch (IOException localIOException) {
      }
      catch (Exception localException)
      {
      }
    }

    if ((this.credentials == null) || (this.credentials.length <= 0))
    {
      this.mainFrame = new JFrame();
      this.screenSize = Toolkit.getDefaultToolkit().getScreenSize();

      this.mainFrame.setDefaultCloseOperation(3);
      this.mainFrame.setTitle("AirStream-Suite");
      this.mainFrame.setIconImage(Toolkit.getDefaultToolkit().getImage(MediaServerWindow.class
        .getResource("/com/dalsaza/mediaserver/" + IconPaths.windowIcon)));

      this.mainFrame.setBounds(this.screenSize.width / 2 - 500, this.screenSize.height / 2 - 300, 1000, 600);
      this.mainFrame.setResizable(false);
      this.mainFrame.toFront();

      if (OsDetector.isMac()) {
        System.setProperty("apple.laf.useScreenMenuBar", "true");
        System.setProperty("com.apple.mrj.application.apple.menu.about.name", "AirStream");
      }

      this.contentPane = this.mainFrame.getContentPane();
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

      Font localFont = this.skipLoginButton.getFont();
      Map localMap = localFont.getAttributes();
      localMap.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
      this.skipLoginButton.setFont(localFont.deriveFont(localMap));

      this.registerHintLabel = new JLabel();
      this.registerHintLabel.setBounds(495, 372, 390, 20);
      this.registerHintLabel.setFont(createLightFont(12));
      this.registerHintLabel.setForeground(Color.gray);
      this.registerHintLabel.setText("( Register From Mobile App First )");
      this.registerHintLabel.setVisible(true);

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
      userEmail = this.credentials[0];
      lastEmail = userEmail;
      userPassword = this.credentials[1];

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

  protected final void createLoginThread()
  {
    this.loginThread = new VisibilityThread(this);
  }

  public static Font createTitleFont(int paramInt)
  {
    return new Font("Century Gothic", 0, paramInt);
  }

  private static Font createLightFont(int paramInt) {
    return new Font("HelveticaNeue-Light", 0, paramInt);
  }

  static void startServer()
  {
    new StartupInitializer();
    try {
      StartupInitializer.initialize();
    }
    catch (Exception localException) {
    }
    MediaServer.parseArguments(launchArgs);
    MediaServer.parseArguments(launchArgs);
    String str1 = userEmail;
    String str2 = encryptedPassword;
    boolean bool = registered;
    new MediaServer(str1, str2, useDefaultCredentials);
  }

  public static String getConfigPath()
  {
    return new StringBuilder(String.valueOf(System.getProperty("user.home"))).append(File.separator).append(".airStream").append(File.separator).append(File.separator).toString();
  }

  final void loginWithDefaults()
  {
    try
    {
      AesEncryptor localAesEncryptor = new AesEncryptor();
      userEmail = "default@mediaserver.example";
      userPassword = "DEFAULT_PASSWORD_PLACEHOLDER";
      try
      {
        encryptedPassword = AesEncryptor.toHex(localAesEncryptor.encrypt(userPassword));
        new StringBuilder("encrypted=").append(encryptedPassword);
        Log.reset();

        ServerClient localServerClient = ServerClient.getInstance();
        ServerClient.getDefaultCode();

        saveKeys();
        if (!registered) {
          new UserGuide();
        }
        onLoginSuccess();
        this.connectThread = new ExitThread(this);
        this.connectThread.start();
      }
      catch (Exception localException) {
      }
    }
    catch (Exception localException1)
    {
    }
  }

  private static boolean isValidEmail(String paramString) {
    Pattern localPattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", 2);

    Matcher localMatcher = localPattern.matcher(paramString);
    return localMatcher.matches();
  }

  final void onLoginResult(int paramInt)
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
    catch (Exception localException)
    {
    }
  }

  static void saveKeys()
  {
    String[] arrayOfString = { userEmail, userPassword };

    String str = arrayOfString[0] + ":" + arrayOfString[1];
    try
    {
      // Store a fresh private key and the credentials encrypted with its key pair
      byte[] arrayOfByte = str.getBytes("UTF-8");
      Log.reset();
      KeyPairGenerator localKeyPairGenerator = KeyPairGenerator.getInstance("RSA");
      localKeyPairGenerator.initialize(1024);
      KeyFiles.logKeyPair = localKeyPairGenerator.generateKeyPair();
      Log.reset();
      byte[] arrayOfByte2 = KeyFiles.logKeyPair.getPrivate().getEncoded();
      FileOutputStream localFileOutputStream = new FileOutputStream(KeyFiles.getPriPath());
      localFileOutputStream.write(arrayOfByte2);
      localFileOutputStream.close();

      KeyFiles.saveEncryptedKey(arrayOfByte, KeyFiles.logKeyPair);
    }
    catch (InvalidKeyException localInvalidKeyException) {
    }
    catch (NoSuchAlgorithmException localNoSuchAlgorithmException) {
    }
    catch (NoSuchPaddingException localNoSuchPaddingException) {
    }
    catch (IllegalBlockSizeException localIllegalBlockSizeException) {
    }
    catch (BadPaddingException localBadPaddingException) {
    }
    catch (UnsupportedEncodingException localUnsupportedEncodingException) {
    }
    catch (FileNotFoundException localFileNotFoundException) {
    }
    catch (IOException localIOException)
    {
    }
  }

  final void onLoginSuccess()
  {
    setSystemLookAndFeel();
    new LoginPopup("Login successful");
  }

  final void showError(String paramString1, String paramString2)
  {
    setSystemLookAndFeel();
    JOptionPane.showMessageDialog(null, paramString1, paramString2, 0, new ImageIcon(AirstreamWeb.class
      .getResource("/com/dalsaza/mediaserver/res/alert.png")));
  }

  private static void setSystemLookAndFeel()
  {
    try
    {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (ClassNotFoundException localClassNotFoundException) {
    }
    catch (InstantiationException localInstantiationException) {
    }
    catch (IllegalAccessException localIllegalAccessException) {
    }
    catch (UnsupportedLookAndFeelException localUnsupportedLookAndFeelException) {
    }
  }

  static void setButtonState(JButton paramJButton, Color paramColor, String paramString)
  {
    paramJButton.setForeground(paramColor);
    paramJButton.setText(paramString);
  }

  static boolean checkInternetConnection()
  {
    try
    {
      Properties localProperties = new Properties();
      localProperties = ServerClient.getInstance().loadUrlConfig();
      URL localURL = new URL(localProperties.getProperty("INTERNET_CHECK_URL"));

      HttpURLConnection localHttpURLConnection = (HttpURLConnection)localURL.openConnection();
      localHttpURLConnection.setConnectTimeout(10000);
      localHttpURLConnection.getContent();
      localHttpURLConnection.disconnect();
      return true;
    }
    catch (UnknownHostException localUnknownHostException)
    {
      Log.reset();
    }
    catch (IOException localIOException)
    {
      Log.reset();
    }
    return false;
  }

  static void clearLoginInProgress(AirstreamWeb paramAirstreamWeb, boolean paramBoolean)
  {
    paramAirstreamWeb.loginInProgress = false;
  }

  // Validates the entered credentials and starts the login thread
  static void attemptLogin(AirstreamWeb paramAirstreamWeb)
  {
    if ((!paramAirstreamWeb.emailField.getText().isEmpty()) && (!paramAirstreamWeb.emailField.getText().equalsIgnoreCase("john@example.com")))
    {
      if (!isValidEmail(paramAirstreamWeb.emailField.getText().toString().trim())) {
        paramAirstreamWeb.showError("email-id type not correct.", "LoginError");
        return;
      }
      if ((paramAirstreamWeb.passwordField.getPassword().length != 0) && (!paramAirstreamWeb.passwordField.getText().equalsIgnoreCase("Password")))
      {
        if ((!paramAirstreamWeb.emailField.getText().isEmpty()) && (!paramAirstreamWeb.emailField.getText().equalsIgnoreCase("john@example.com"))
          && (paramAirstreamWeb.passwordField.getPassword().length != 0) && (!paramAirstreamWeb.passwordField.getText().equalsIgnoreCase("Password")))
        {
          if (paramAirstreamWeb.passwordField.getPassword().length < 6) {
            paramAirstreamWeb.showError("Password too short(should be 6 chars min.)", "LoginError");
            return;
          }
          userEmail = paramAirstreamWeb.emailField.getText().toString().trim();
          paramAirstreamWeb.trimmedEmail = paramAirstreamWeb.emailField.getText().toString().trim();
          lastEmail = paramAirstreamWeb.trimmedEmail;
          if (isValidEmail(userEmail))
          {
            char[] arrayOfChar = paramAirstreamWeb.passwordField.getPassword();
            userPassword = new String(arrayOfChar);
            paramAirstreamWeb.loginButton.setVisible(false);
            paramAirstreamWeb.skipLoginButton.setVisible(false);
            paramAirstreamWeb.loginButtonBackground.setVisible(false);
            paramAirstreamWeb.loginBackdropLabel.setVisible(false);
            paramAirstreamWeb.loadingIconLabel.setVisible(true);
            paramAirstreamWeb.connectingLabel.setVisible(true);
            paramAirstreamWeb.loginThread.start();
            if (paramAirstreamWeb.echoChar != '\0') {
              paramAirstreamWeb.passwordField.setEchoChar(paramAirstreamWeb.echoChar);
              setButtonState(paramAirstreamWeb.showPasswordButton, Color.RED, "Show");
              paramAirstreamWeb.passwordHidden = false;
              return;
            }
          }
          else
          {
            paramAirstreamWeb.connectingLabel.setVisible(false);
            paramAirstreamWeb.loginButton.setVisible(true);
            paramAirstreamWeb.skipLoginButton.setVisible(true);
            paramAirstreamWeb.loginButtonBackground.setVisible(true);
            paramAirstreamWeb.loginBackdropLabel.setVisible(true);
            paramAirstreamWeb.loadingIconLabel.setVisible(false);
            paramAirstreamWeb.showError("Email-id type not correct.", "LoginError");
          }
          return;
        }
        Log.reset();
        paramAirstreamWeb.connectingLabel.setVisible(false);
        paramAirstreamWeb.loginButton.setVisible(true);
        paramAirstreamWeb.skipLoginButton.setVisible(true);
        paramAirstreamWeb.loginButtonBackground.setVisible(true);
        paramAirstreamWeb.loginBackdropLabel.setVisible(true);
        paramAirstreamWeb.loadingIconLabel.setVisible(false);
        paramAirstreamWeb.showError("Enter email-id and password to login.", "LoginError");
        return;
      }
      paramAirstreamWeb.showError("Enter password to login.", "LoginError");
      return;
    }
    paramAirstreamWeb.showError("Enter email-id to login.", "LoginError");
  }

  static void applyButtonState(AirstreamWeb paramAirstreamWeb, JButton paramJButton, Color paramColor, String paramString)
  {
    setButtonState(paramJButton, paramColor, paramString);
  }

  // Logs in at the server when online, otherwise continues in offline mode
  static void performLogin(AirstreamWeb paramAirstreamWeb)
  {
    try
    {
      if (checkInternetConnection())
      {
        offlineMode = false;
        AesEncryptor localAesEncryptor = new AesEncryptor();
        try
        {
          encryptedPassword = AesEncryptor.toHex(localAesEncryptor.encrypt(userPassword));
          new StringBuilder("encrypted=").append(encryptedPassword);
          Log.reset();
          int i = ServerClient.getInstance().login(userEmail, encryptedPassword);
          if ((paramAirstreamWeb.loginButton != null) && (!paramAirstreamWeb.loginButton.isVisible()))
          {
            paramAirstreamWeb.loginButton.setVisible(true);
            paramAirstreamWeb.skipLoginButton.setVisible(true);
            paramAirstreamWeb.loginButtonBackground.setVisible(true);
            paramAirstreamWeb.loginBackdropLabel.setVisible(true);
            paramAirstreamWeb.connectingLabel.setVisible(false);
            paramAirstreamWeb.loadingIconLabel.setVisible(false);
          }
          if (i == 0)
          {
            saveKeys();
            if (!registered) {
              new UserGuide();
            }
            paramAirstreamWeb.onLoginSuccess();
            paramAirstreamWeb.onLoginResult(1);
            return;
          }
          if (i == 4)
          {
            paramAirstreamWeb.loginInProgress = true;
            if (registered) {
              ServerController.resetState();
              Log.reset();
            }
            paramAirstreamWeb.showError("Invalid username or password \nPlease register from mobile app first", "Login");
            return;
          }
          paramAirstreamWeb.loginInProgress = true;
          paramAirstreamWeb.showError("Cannot login try again later..", "Login");
          return;
        }
        catch (Exception localException)
        {
          paramAirstreamWeb.loginInProgress = true;
          paramAirstreamWeb.loginButton.setVisible(true);
          paramAirstreamWeb.skipLoginButton.setVisible(true);
          paramAirstreamWeb.loginButtonBackground.setVisible(true);
          paramAirstreamWeb.loginBackdropLabel.setVisible(true);
          paramAirstreamWeb.connectingLabel.setVisible(false);
          paramAirstreamWeb.loadingIconLabel.setVisible(false);
          paramAirstreamWeb.showError("Cannot login try again later..", "Login");
          return;
        }
      }
      offlineMode = true;
      AesEncryptor localAesEncryptor = new AesEncryptor();
      encryptedPassword = AesEncryptor.toHex(localAesEncryptor.encrypt(userPassword));
      new StringBuilder("encrypted=").append(encryptedPassword);
      Log.reset();
      paramAirstreamWeb.onLoginResult(1);
      Log.reset();
    }
    catch (Exception localException1)
    {
    }
  }

  static void startServerFor(AirstreamWeb paramAirstreamWeb)
  {
    startServer();
  }
}
