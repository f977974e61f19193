/*
 * Holds the app's configuration and session state. The constructor derives asset and local paths
 * from the static mode and storageDir, so both must be set before an instance is made. loadConfig
 * reads initAba.xml as plain text (offline) or init.xml through ACEng decryption and Base64,
 * parses required and optional tags into fields, and creates the ServerClient and
 * LocalResourceLoader; when online it also checks web file sizes. setToken splits a decoded token
 * into tokenParts, which getCurrentUserId and buildToken read, while Preferences supply the
 * language and public-machine flags.
 */
package app.response;

import app.webbridge.FileUtils;

import app.webbridge2.AppController;
import app.webbridge2.LocalResourceLoader;
import app.webbridge2.ServerClient;

import hk.com.torvoria.android.lib.ACEng;
import biz.source_code.base64Coder.Base64Coder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class AppConfig {
	public String domain = "";
	public String appName = "";

	public String configXml;
	public String localResource = "";
	public ServerClient serverClient;
	public LocalResourceLoader resourceLoader;
	/**
	 * Static and read at construction and in loadConfig, so changing it after an instance exists
	 * does not move that instance's paths.
	 */
	public static String storageDir = "/sdcard/.Abacus";
	/**
	 * Value 1 points asset and local paths at /android_asset and skips the file size checks in
	 * loadConfig; any other value uses storageDir.
	 */
	public static int mode = 4; 
	public String assetPath = ".";
	public String localPath = ".";
	public String cacheDir = ".";
	public String dataDir = ".";
	public boolean ready = true;
	public String extraData = "";
	/**
	 * loadConfig overwrites this from the required mode tag; isPublicMachine consults Preferences
	 * only while it is "1".
	 */
	public String modeName = "1";

	public int bufferSize = 1024;
	public int pageWidth = 728;
	public int scale = 1;
	public int scaleMode = 1;

	public String separator = "-";
	public String seed = "";
	public String token = "";
	public int deviceTypeCode = -1;
	public String sessionNote, sessionId = "";

	/**
	 * loadConfig sets this to true when initAba.xml was loaded; while true, isServerReachable
	 * answers true without a network call.
	 */
	public boolean offline = false;
	public String selectableLanguages = "";
	public boolean defaultCache = false;
	public boolean doubleBlind = false;
	public boolean dashboardMode = false;

	public AppController controller;

	public static String defaultKey = "";

	/**
	 * Null until setToken gets a non-empty token. Index 1 is the user id, and buildToken also
	 * reads index 3, so a token with fewer than four parts makes buildToken throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public String[] tokenParts = null;

	public String applicationVersion = "";
	public String deviceId = "";
	public String deviceModel = "";

	public static String getStoragePath() {
		return AppConfig.storageDir;
	}
	/**
	 * Mode 1 uses /android_asset for assets and local files; cache and data always go to
	 * storageDir.
	 */
	public AppConfig() {
		String storagePath = AppConfig.getStoragePath();
		if (AppConfig.mode == 1) {
			this.assetPath = "/android_asset";
			this.localPath = "/android_asset";
		} else {
			this.assetPath = storagePath;
			this.localPath = storagePath;
		}
		this.cacheDir = storagePath;
		this.dataDir = storagePath;
	}

	public String getAppName() {
		String displayName = this.appName;
		// A non-empty module name from the controller's core view replaces the configured appName;
		// with no controller, appName is returned.
		if (this.controller != null && !this.controller.coreView.getModuleName().equals("")) {
			displayName = this.controller.coreView.getModuleName();
		}
		return displayName;
	}

	/**
	 * Reads languageUID from the user Preferences node, defaulting to "1"; a non-numeric stored
	 * value makes Integer.valueOf throw NumberFormatException. loadConfig treats any value other
	 * than 1 as a request for the alternate error text.
	 */
	public int getLanguageUid() {
		Preferences prefs = Preferences.userRoot();
		Preferences languageNode = prefs.node("abacus/language client");
		String languageValue = languageNode.get("languageUID", "1");
		return Integer.valueOf(languageValue);
	}

	public boolean isPublicMachine() {
		boolean result = false;
		// Outside mode name "1" the answer is false without touching Preferences; Boolean.valueOf
		// yields true only for "true" in any letter case.
		if (this.modeName.equals("1")) {
			Preferences prefs = Preferences.userRoot();
			Preferences machineNode = prefs.node("abacus/publicmachine client");
			String flagValue = machineNode.get("isPublicMachine", "false");
			result = Boolean.valueOf(flagValue).booleanValue();
		}
		return result;
	}

	/**
	 * Rebuilds a token from tokenParts in the reverse order of setToken's decoding: join the
	 * parts, apply ACEng.EAMS2, take the UTF-8 bytes, apply ACEng.EABM, then Base64-encode.
	 * Returns "" when no token is set.
	 */
	public String buildToken() {
		String token = "";

		try {
			if (this.tokenParts != null) {
				Random random = new Random();
				String seedValue = "" + random.nextInt();
				String suffix = this.tokenParts[3];
				String middle = "" + random.nextInt();
				// Two fresh random ints make every call differ; with parts [a, 42, b, x] and
				// randoms -7 and 13, the joined text is "-7_42_13_x".
				String intermediate = seedValue + "_" + this.tokenParts[1] + "_" + middle + "_" + suffix;

				String keyMaterial = TextCipher.cachedKey;
				String obfuscated = ACEng.EAMS2(intermediate);
				byte[] bytes = obfuscated.getBytes("UTF-8");
				byte[] encrypted = ACEng.EABM(bytes);

				token = new String(Base64Coder.encode(encrypted));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this rethrow only passes the checked exception on
			// unchanged.
			throw sneakyThrow(e);
		}

		return token;
	}

	public String getCurrentUserId() {
		return this.tokenParts == null ? "" : this.tokenParts[1];
	}

	public void setController(AppController controller) {
		this.controller = controller;
	}

	/**
	 * Returns true without any network call when offline. Otherwise any HTTP response, even an
	 * error status, counts as reachable. A connect or read timeout after 5 seconds, or any other
	 * exception, gives false.
	 */
	public boolean isServerReachable() {
		boolean result = true;
		if (!this.offline) {
			try {
				// Plain http on the configured domain, so loadConfig must have filled domain
				// first.
				String urlString = "http://" + this.domain;
				URL url = new URL(urlString);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(5000);
				connection.setRequestMethod("HEAD");
				connection.connect();
				// Reading the status forces the HEAD request to complete; the code itself is
				// ignored.
				connection.getResponseCode();
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Pools are created per instance: the cached pool grows threads on demand, and the fixed pool
	 * runs at most three tasks at once.
	 */
	public final ExecutorService cachedPool = Executors.newCachedThreadPool();
	public final ExecutorService fixedPool = Executors.newFixedThreadPool(3);

	/**
	 * Must run before serverClient or resourceLoader are used, since only this method creates
	 * them. Every failure, including missing tags and size mismatches, leaves as the original
	 * exception through sneakyThrow.
	 */
	public void loadConfig() {
		try {
			File initFile = new File(storageDir + "/init.xml");
			File initAbaFile = new File(storageDir + "/initAba.xml");
			boolean isTraditionalChinese = getLanguageUid() != 1;

			// With neither file present the load fails with code 8, using the alternate-language
			// message when getLanguageUid is not 1.
			if (!initFile.exists() && !initAbaFile.exists()) {
				if (isTraditionalChinese) {
					throw new Exception("配置檔案發生錯誤! [ Code: 8 ]");
				}
				throw new Exception("The configuration file contains errors! [ Code: 8 ]");
			}
			// initAba.xml wins when both files exist and marks the session offline.
			if (initAbaFile.exists()) {
				this.configXml = FileUtils.readText(initAbaFile);
				this.offline = true;
			} else {
				// The init.xml bytes go through ACEng.DABM first, and the result becomes a String
				// in the platform default charset before the steps below.
				byte[] rawData = FileUtils.readBytes(initFile);
				String keyMaterial = TextCipher.cachedKey;
				byte[] decrypted = ACEng.DABM(rawData);
		
                // decodeString: decrypt the ACEng-wrapped string first, then Base64
                String aceDecoded = ACEng.DAMS2(new String(decrypted));
                this.configXml = Base64Coder.decodeString(aceDecoded);

				this.offline = false;
			}
			// A static flag shared by all ServerClient users: HTTPS when online, otherwise not.
			ServerClient.useHttps = !this.offline;

			// Wrapping gives the XML a single root element, so config text with several top-level
			// tags still parses.
			String wrappedXml = "<config>" + this.configXml + "</config>";
			org.xml.sax.InputSource inputSource = new org.xml.sax.InputSource(new java.io.StringReader(wrappedXml));
			javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			Document document = factory.newDocumentBuilder().parse(inputSource);
			document.getDocumentElement().normalize();

			// getElementsByTagName searches the whole tree and only the first match counts; a
			// missing domain, appname, localresource or mode tag fails with code 8.
			NodeList domainNodes = document.getElementsByTagName("domain");
			if (domainNodes.getLength() > 0) {
				this.domain = domainNodes.item(0).getTextContent().trim();
			} else {
				if (isTraditionalChinese)
					throw new Exception("配置檔案發生錯誤! [ Code: 8 ]");
				throw new Exception("The configuration file contains errors! [ Code: 8 ]");
			}

			NodeList appNameNodes = document.getElementsByTagName("appname");
			if (appNameNodes.getLength() > 0) {
				this.appName = appNameNodes.item(0).getTextContent().trim();
			} else {
				if (isTraditionalChinese)
					throw new Exception("配置檔案發生錯誤! [ Code: 8 ]");
				throw new Exception("The configuration file contains errors! [ Code: 8 ]");
			}

			NodeList displayNameNodes = document.getElementsByTagName("displayname");
			if (displayNameNodes.getLength() > 0) {
				displayNameNodes.item(0).getTextContent();
			}

			NodeList localResourceNodes = document.getElementsByTagName("localresource");
			if (localResourceNodes.getLength() > 0) {
				this.localResource = localResourceNodes.item(0).getTextContent().trim();
			} else {
				if (isTraditionalChinese)
					throw new Exception("配置檔案發生錯誤! [ Code: 8 ]");
				throw new Exception("The configuration file contains errors! [ Code: 8 ]");
			}

			NodeList modeNodes = document.getElementsByTagName("mode");
			if (modeNodes.getLength() > 0) {
				this.modeName = modeNodes.item(0).getTextContent().trim();
			} else {
				if (isTraditionalChinese)
					throw new Exception("配置檔案發生錯誤! [ Code: 8 ]");
				throw new Exception("The configuration file contains errors! [ Code: 8 ]");
			}

			NodeList selectableLanguageNodes = document.getElementsByTagName("selectablelanguage");
			if (selectableLanguageNodes.getLength() > 0) {
				this.selectableLanguages = selectableLanguageNodes.item(0).getTextContent();
			}

			NodeList defaultCacheNodes = document.getElementsByTagName("defaultcachefile");
			if (defaultCacheNodes.getLength() > 0) {
				// parseBoolean gives true only for "true" ignoring case; any other text, including
				// an empty tag, gives false.
				this.defaultCache = Boolean.parseBoolean(defaultCacheNodes.item(0).getTextContent().trim());
			}

			NodeList doubleBlindNodes = document.getElementsByTagName("doubleblind");
			if (doubleBlindNodes.getLength() > 0) {
				this.doubleBlind = Boolean.parseBoolean(doubleBlindNodes.item(0).getTextContent().trim());
			}

			NodeList dashboardNodes = document.getElementsByTagName("dashboardmode");
			if (dashboardNodes.getLength() > 0) {
				this.dashboardMode = Boolean.parseBoolean(dashboardNodes.item(0).getTextContent().trim());
			}

			NodeList encryptTypeNodes = document.getElementsByTagName("encrypttype");
			if (encryptTypeNodes.getLength() > 0) {
				encryptTypeNodes.item(0).getTextContent();
			}

			NodeList extraDataNodes = document.getElementsByTagName("extradata");
			if (extraDataNodes.getLength() > 0) {
				this.extraData = extraDataNodes.item(0).getTextContent().trim();
			}

			// These are created only after every required tag has parsed; if parsing threw, they
			// stay null.
			this.serverClient = new ServerClient(this);
			this.resourceLoader = new LocalResourceLoader(this);

			// When online and outside mode 1, the lib and JavaScript folder sizes and the two HTML
			// file lengths must equal these exact byte counts, or loading fails with code 15. A
			// missing file has length 0 and so fails too.
			if (!this.offline && AppConfig.mode != 1) {
				File localDir = new File(this.localPath);
				File libDir = new File(localDir, "lib");
				long libSize = FileUtils.sizeOfWebFiles(libDir);
				if (libSize != 3162632L) {
					throw new Exception("Error [Code : 15]");
				}
				File jsDir = new File(localDir, "JavaScript");
				long jsSize = FileUtils.sizeOfWebFiles(jsDir);
				if (jsSize != 57331L) {
					throw new Exception("Error [Code : 15]");
				}
				File indexFile = new File(localDir, "index.html");
				long indexSize = indexFile.length();
				if (indexSize != 1239L) {
					throw new Exception("Error [Code : 15]");
				}
				File blankFile = new File(localDir, "blank.html");
				long blankSize = blankFile.length();
				if (blankSize != 14L) {
					throw new Exception("Error [Code : 15]");
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Reverses buildToken's encoding: Base64-decode, apply ACEng.DABM, read as UTF-8 text, apply
	 * ACEng.DAMS2, then split on underscores. An empty string clears tokenParts. split drops
	 * trailing empty parts, so a token ending in underscores yields fewer parts.
	 */
	public void setToken(String encodedToken) throws UnsupportedEncodingException {
		if (!encodedToken.equals("")) {
			byte[] encryptedBytes = Base64Coder.decode(encodedToken);
			String keyMaterial = TextCipher.cachedKey;
			byte[] decrypted = ACEng.DABM(encryptedBytes);


			String decoded = new String(decrypted, "UTF-8");
			String unscrambled = ACEng.DAMS2(decoded);
			this.tokenParts = unscrambled.split("_");
		} else {
			this.tokenParts = null;
		}
	}

	// Rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
