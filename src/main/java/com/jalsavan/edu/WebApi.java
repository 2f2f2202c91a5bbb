/*
 * Builds GET request URLs for a trivia game server, and runs some of them. Each builder takes the
 * EDUURL base and adds an endpoint script. It then adds one ACTION_ fragment starting with "?",
 * then "&key=value" pairs, and ends with the app version. Builders that return JSONObject pass the
 * finished URL to WebInterface.executeWeb at once. Builders that return String hand the URL back
 * for the caller to fetch. Most requests carry the username and password values from LocalStorage.
 * Some file-handler requests hide their query through encryptedUrl, and sha1Hash turns typed
 * passwords into hex before they are sent.
 */
package com.jalsavan.edu;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.jalsavan.edu.util.ApiCrypter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class WebApi {
	/**
	 * Shared base for every request. Script names are appended to it with no separator, so this
	 * value must keep its trailing slash.
	 */
	private static final String EDUURL = "http://b.triviaservice.example/e6C/";
	
	/**
	 * Server scripts appended right after the base. Each builder picks one of them, and the action
	 * that follows is read by that script.
	 */
	private static final String USER_URL = "usr.php";
	private static final String PERSONAL_URL = "profile.php";
	private static final String GAMES_URL = "games.php";
	private static final String CHAT_URL = "chat.php";
	private static final String FILE_URL = "fileHandler.php";
	
	
	/**
	 * Login-type flags. Like every TYPE_ and VALUE_ fragment, they start with "&", so they can
	 * only follow an ACTION_ fragment that has already opened the query with "?".
	 */
	private static final String TYPE_EMAIL = "&userType=email";
	private static final String TYPE_FB = "&userType=fb";
		
	/**
	 * Sent with the newGame action. The random flag is used by startNewRandomGame, and the other
	 * flag by startNewGameAgainstPlayerASync together with the opponent's name.
	 */
	private static final String TYPE_RANDOM_GAME = "&typeInvitation=random";
	private static final String TYPE_OTHER_GAME = "&typeInvitation=other";
	
	/**
	 * Public so callers can pass one as the type argument of getInviteText. That method appends
	 * the value verbatim, and each constant already carries its own "&type=" key.
	 */
	public static final String INVITATION_TYPE_FB = "&type=fbAndroid";
	public static final String INVITATION_TYPE_VIBER = "&type=viber";
	public static final String INVITATION_TYPE_WHATSAPP = "&type=whatsapp";
	public static final String INVITATION_TYPE_OTHER = "&type=other";
	
	/**
	 * The version pair is the last fragment of every builder here. encryptedUrl appends it once
	 * more after the encrypted payload.
	 */
	public static final String VALUE_FIELD_VERSION = "&v=";
	public static final String VALUE_FIELD_PLAYFULSURVEY = "&playfulSurvey=";
	public static final String VALUE_FIELD_SURVEYPRICE = "&surveyPrice=";
		
	/**
	 * Device and network keys. deviceDataUrl appends all six of them, while openedSS0 appends only
	 * the OS, hardware and screen keys directly.
	 */
	private static final String VALUE_USER_DEVICE_OS = "&userDeviceOs=";
	private static final String VALUE_USER_DEVICE_HW = "&userDeviceHardware=";
	private static final String VALUE_USER_DEVICE_SCR = "&userDeviceScreen=";
	private static final String VALUE_USER_NETWORK_CARRIER = "&userNetworkCarrier=";
	private static final String VALUE_USER_NETWORK_OPERATOR = "&userNetworkOperator=";
	private static final String VALUE_USER_PHONE_NUMBER = "&userPhoneNumber=";
	
	
	/**
	 * Parameter keys. Values are joined to them as given, unless a builder first passes the value
	 * through Uri.encode, sha1Hash or URLEncoder.encode.
	 */
	private static final String VALUE_USERNAME = "&userName=";
	private static final String VALUE_PASSWORD = "&userPassword=";	
	private static final String VALUE_GAME_ID = "&gameId=";
	private static final String VALUE_USERNAME_FRIEND = "&userNameFriend=";		
	private static final String VALUE_USERNAME_OPPONENT = "&opponentUsername=";		
	private static final String VALUE_ANSWER1 = "&a1=";		
	private static final String VALUE_ANSWER2 = "&a2=";		
	private static final String VALUE_ANSWER3 = "&a3=";		
	private static final String VALUE_ANSWER4 = "&a4=";			
	private static final String VALUE_QUESTION = "&questionStr=";
	private static final String VALUE_CATEGORY_1 = "&category1=";
	private static final String VALUE_CATEGORY_2 = "&category2=";
	private static final String VALUE_QUESTION_ID = "&questionId=";
	private static final String VALUE_QUESTION_NUMBER = "&questionNumber=";
	private static final String VALUE_ROUND = "&round=";
	private static final String VALUE_DATA = "&data=";
	private static final String VALUE_EMAIL = "&userEmail=";
	private static final String VALUE_NEW_PASSWORD = "&newPassword=";
	private static final String VALUE_BLOCKED_USERNAME = "&blockedUsername=";
	private static final String VALUE_PARSE_ID = "&parseId=";
	private static final String VALUE_CHAT_TIME = "&chatTime=";
	private static final String VALUE_CHAT_MESSAGE = "&chatMessage=";
	private static final String VALUE_GROUP = "&group=";
	private static final String VALUE_JSONDATA = "&jsonData=";
	private static final String VALUE_SIGNATURE = "&signature=";
	private static final String VALUE_COUNTRY_INFO = "&countryInfo=";
	private static final String VALUE_PRODUCT_INFO = "&productInfo=";
	private static final String VALUE_LEVELMIN = "&levelMin=";
	private static final String VALUE_LEVELMAX = "&levelMax=";
	private static final String VALUE_PROFILENAME = "&profileName=";
	private static final String VALUE_REPORTED_USERNAME = "&reportedUsername=";
	private static final String VALUE_DESCRIPTION = "&description=";
	private static final String VALUE_FILENAME = "&filename=";
	private static final String VALUE_PIN = "&pin=";
		
	/**
	 * Each action begins with "?", so it must be the first fragment after the script name.
	 * Appended later, it would put a second "?" inside an already open query.
	 */
	private static final String ACTION_EMAIL_EXISTS = "?action=checkIfEmailExists";
	private static final String ACTION_GET_USERNAME = "?action=getUsernameEducation";
	private static final String ACTION_NEW_PASSWORD = "?action=getNewPassword";	
	private static final String ACTION_NEW_USER = "?action=newUser";
	private static final String ACTION_BLOCK_USER = "?action=block";
	private static final String ACTION_SET_PASSWORD = "?action=setNewPassword";
	private static final String ACTION_NOTIFY = "?action=notify";
	private static final String ACTION_GET_GAMES = "?action=getGames";
	private static final String ACTION_GET_FBPLAYERS = "?action=getPlayers";
	private static final String ACTION_GET_PLAYERS_ONLINE = "?action=getPlayersOnline";
	private static final String ACTION_NEW_GAME = "?action=newGame";
	private static final String ACTION_CANCEL_GAME = "?action=cancelGame";
	private static final String ACTION_GET_CHALLENGES = "?action=getChallenges";
	private static final String ACTION_GET_GAME = "?action=getGame";
	private static final String ACTION_GET_TOPICS = "?action=getCategories";
	private static final String ACTION_GET_QUESTIONS = "?action=getQuestions";
	private static final String ACTION_SEND_ANSWERS = "?action=sendAnswers";
	private static final String ACTION_CHOOSE_TOPICS = "?action=chooseCategories";
	private static final String ACTION_GET_QUESTION = "?action=getQuestion";
	private static final String ACTION_REPORT_QUESTION = "?action=reportQuestion";
	private static final String ACTION_GET_FRIENDS = "?action=getFriends";
	private static final String ACTION_ADD_FRIEND = "?action=addFriend";
	private static final String ACTION_DELETE_FRIEND = "?action=deleteFriend";
	private static final String ACTION_GET_STATS_MAIN = "?action=getStatsMain";	
	private static final String ACTION_GET_STATS_ALLTIME = "?action=getStatsAlltime";
	private static final String ACTION_GET_STATS_QUESTIONS = "?action=getStatsQuestions";
	private static final String ACTION_GET_STATS_WEEK = "?action=getStatsWeek";
	private static final String ACTION_GET_STATS_CATEGORIES = "?action=getStatsCategories";
	private static final String ACTION_GET_STATS_OPPONENTS = "?action=getStatsOpponents";
	private static final String ACTION_SUBMIT_QUESTION = "?action=submitQuestion";
	private static final String ACTION_GET_INVITATION_PHRASE = "?action=getInvitationData";
	private static final String ACTION_GET_CHAT = "?action=getChat";
	private static final String ACTION_GET_CHATFROMTIME = "?action=getChatFromTime";
	private static final String ACTION_GET_CHATBYID = "?action=getChatByParseId";
	private static final String ACTION_POST_CHAT = "?action=postChat";
	private static final String ACTION_DELETE_CHAT = "?action=deleteChatHistory";
	private static final String ACTION_GET_CHAT_PARTNERS = "?action=getChatPartners";	
	private static final String ACTION_OPENED_SS0 = "?action=openedSS0";
	private static final String ACTION_GET_FAQ = "?action=getFaqData";
	private static final String ACTION_SEND_MESSAGE = "?action=sendMessage";
	private static final String ACTION_GET_IN_APP_PRODUCTS = "?action=getInAppProductsData";
	private static final String ACTION_REGISTER_IN_APP_PURCHASE = "?action=registerInAppPurchase_Android";
	private static final String ACTION_DENIED_IN_APP_PURCHASE = "?action=deniedInAppPurchase_Android";
	private static final String ACTION_REGISTER_POLLFISH = "?action=registerPollfish";
	private static final String ACTION_TERMS_SHOWN = "?action=termsShown";
	private static final String ACTION_TERMS_ACCEPTED = "?action=termsAccepted";
	private static final String ACTION_GET_PROFILE = "?action=getProfile";
	private static final String ACTION_UPLOAD_PROFILE_PIC = "?action=uploadProfilePic";
	private static final String ACTION_UPLOAD_EXTRA_PIC = "?action=uploadExtraPic";
	private static final String ACTION_SEND_DESCRIPTION = "?action=sendDescription";
	private static final String ACTION_REPORT_PROFILE = "?action=reportProfile";
	private static final String ACTION_DELETE_PIC = "?action=deletePic";
	private static final String ACTION_GET_PIC = "?action=getPic";
	private static final String ACTION_GET_PIC_AVATAR = "?action=getPicAvatarCircle";
	private static final String ACTION_SET_PROFILE_PIC = "?action=setProfilePic";
	private static final String ACTION_REPORT_PIC = "?action=reportPic";
	private static final String ACTION_COMPETITION_INFO = "?action=getTournamentScreenInfo";
	private static final String ACTION_COMPETITION_SEND_PIN= "?action=sendPin";
	
	/**
	 * Base for the ordinary requests. It returns EDUURL unchanged.
	 */
	private static String returnURL(){        
		return EDUURL;
	}
	
	public static final String URL_CHECKINTERNET = "http://checkinternet.triviaservice.example/";  
	/**
	 * Base used by the fileHandler requests. It returns the same EDUURL as returnURL, so both
	 * families of requests go to the same base path.
	 */
	private static String returnLiveURL(){
		return EDUURL;
	}
	
	/**
	 * Joins six "&key=value" pairs in a fixed order, giving
	 * "&userDeviceOs=…&userDeviceHardware=…&userDeviceScreen=…&userNetworkCarrier=…&userNetworkOperator=…&userPhoneNumber=…".
	 * The result starts with "&" and has no "?", so it fits only after an action fragment. The
	 * DeviceInfo values are concatenated without any encoding.
	 */
	private static String deviceDataUrl() {
		String deviceString = "";
		
		deviceString = deviceString + VALUE_USER_DEVICE_OS + DeviceInfo.returnAndroidVersion();
		deviceString = deviceString + VALUE_USER_DEVICE_HW + DeviceInfo.returnDeviceName();
		deviceString = deviceString + VALUE_USER_DEVICE_SCR + DeviceInfo.returnScreenDimensions();
		deviceString = deviceString + VALUE_USER_NETWORK_CARRIER + DeviceInfo.returnNetworkCarrier();
		deviceString = deviceString + VALUE_USER_NETWORK_OPERATOR + DeviceInfo.returnNetworkOperator();
		deviceString = deviceString + VALUE_USER_PHONE_NUMBER + DeviceInfo.returnPhoneNumber();
		
		return deviceString;
	}
	
	
	
	
	
	/**
	 * Checks an email address synchronously through executeWeb. The request carries the encoded
	 * email, the device's ANDROID_ID, the six device fields and the version, but no stored
	 * credentials, so it works before anyone is logged in.
	 */
	public static org.json.JSONObject checkEmailExists(Context context, String userEmail){
		// The ANDROID_ID is read from secure settings on every call, not cached. It travels under
		// the data key in each request that takes a Context.
		String mData = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);		
		
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_EMAIL_EXISTS;
		url = url + "&userEmail=" + Uri.encode(userEmail);
		url = url + "&data=" + mData;
		url = url + deviceDataUrl();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return WebInterface.executeWeb(url);
	}
	
	
	/**
	 * Email login run synchronously. It sends the device id, the encoded email, the SHA-1 hex of
	 * the typed password and the group value as given, then the device fields and the version.
	 */
	public static org.json.JSONObject getUsernameTypeEmail(Context context, String userEmail, String userPassword, String group){
		String mData = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		L.debug("TriviaApp", "uniqueId: " + mData);
	
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_GET_USERNAME;
		url = url + TYPE_EMAIL;
		url = url + VALUE_DATA + mData;
		url = url + VALUE_EMAIL + Uri.encode(userEmail);
		// The typed password is never put in the URL as typed. sha1Hash turns it into 40 lowercase
		// hex characters first.
		url = url + VALUE_PASSWORD + sha1Hash(userPassword);
		url = url + VALUE_GROUP + group;
		url = url + deviceDataUrl();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return WebInterface.executeWeb(url);		
	}
	
	/**
	 * Builds the same getUsernameEducation email request as getUsernameTypeEmail, but fills it
	 * from LocalStorage. It returns the URL instead of running it.
	 */
	public static String checkCachedLoginDataValidEmail(Context context){
		String mData = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		L.debug("TriviaApp", "uniqueId: " + mData);		
		
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_GET_USERNAME;
		url = url + TYPE_EMAIL;
		url = url + VALUE_DATA + mData;
		url = url + VALUE_EMAIL + Uri.encode(LocalStorage.getEmail());
		// The stored password value is appended exactly as LocalStorage returns it. There is no
		// sha1Hash step here, unlike getUsernameTypeEmail, which hashes the typed one.
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_GROUP + LocalStorage.getGroup();
		url = url + deviceDataUrl();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	
	/**
	 * Builds the fb-type login URL from stored values. It sends the stored fb id and the stored
	 * password value, with no group parameter, and returns the URL without fetching it.
	 */
	public static String checkCachedLoginValidFacebook(Context context){
		String mData = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_GET_USERNAME;
		url = url + TYPE_FB;
		url = url + "&userFbId=" + LocalStorage.getFbId();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_DATA + mData;
		url = url + deviceDataUrl();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Synchronous fb-type login. The access token argument is sent under the userPassword key, and
	 * the fb id is appended without encoding.
	 */
	public static org.json.JSONObject getUsernameTypeFb(Context context, String userFbId, String userAcessToken){		
		String mData = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_GET_USERNAME;
		url = url + TYPE_FB;
		url = url + "&userFbId=" + userFbId;
		url = url + VALUE_PASSWORD + userAcessToken;
		url = url + VALUE_DATA + mData;
		url = url + deviceDataUrl();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return WebInterface.executeWeb(url);
	}
	
	
	/**
	 * Needs no Context and sends no device data or stored credentials. The request carries only
	 * the encoded email and the version, so it can run for a user who is not logged in.
	 */
	public static org.json.JSONObject sendNewPassword(String userEmail){
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_NEW_PASSWORD;
		url = url + VALUE_EMAIL + Uri.encode(userEmail);
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return WebInterface.executeWeb(url);
	}
	
	/**
	 * Registers an email-type user synchronously. The email and user name go through Uri.encode
	 * and the password through sha1Hash. The gender value is appended as given, followed by the
	 * device id, the device fields and the version.
	 */
	public static org.json.JSONObject newUserEmailType(Context context, String userEmail, String userPassword, String userName, String userGender){				
		String mData = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_NEW_USER;
		url = url + "&userType=email";
		url = url + "&userEmail=" + Uri.encode(userEmail);
		url = url + VALUE_PASSWORD + sha1Hash(userPassword);
		url = url + "&userName=" + Uri.encode(userName);
		url = url + "&userGender=" + userGender;
		url = url + VALUE_DATA + mData;
		url = url + deviceDataUrl();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return WebInterface.executeWeb(url);
	}
	
	/**
	 * Registers an fb-type user synchronously. Only the email, userName and userFbname values are
	 * Uri-encoded. The full name, gender, time zone, locale and age range are appended as given,
	 * and the access token goes under the userPassword key.
	 */
	public static org.json.JSONObject newUserFbType(Context context, String userEmail, String userFbId, String userName, String userFbName, String userGender, String fullName, String timeZone, String locale, String ageRangeMin, String ageRangeMax, String fBuserAccessToken){
		String mData = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);			
			
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_NEW_USER;
		url = url + TYPE_FB;
		url = url + "&userFbId=" + userFbId;
		url = url + "&userEmail=" + Uri.encode(userEmail);
		url = url + VALUE_PASSWORD + fBuserAccessToken;
		url = url + "&userName=" + Uri.encode(userName);
		url = url + "&userFbname=" + Uri.encode(userFbName);
		url = url + "&userGender=" + userGender;
		url = url + "&fullName=" + fullName;
		url = url + "&ageRangeMin=" + ageRangeMin;
		url = url + "&ageRangeMax=" + ageRangeMax;
		url = url + "&timezone=" + timeZone;
		url = url + "&local=" + locale;
		url = url + VALUE_DATA + mData;
		url = url + deviceDataUrl();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return WebInterface.executeWeb(url);
	}
	
	/**
	 * Builds the fb newUser URL and returns it without running it. It adds no ANDROID_ID data
	 * pair, so it needs no Context. It writes the locale under "&locale=", where newUserFbType
	 * writes "&local=".
	 */
	public static String newUserFbTypeTest(String userEmail, String userFbId, String userName, String userFbName, String userGender, String fullName, String timeZone, String locale, String ageRangeMin, String ageRangeMax, String fBuserAccessToken){
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_NEW_USER;
		url = url + TYPE_FB;
		url = url + "&userFbId=" + userFbId;
		url = url + "&userEmail=" + Uri.encode(userEmail);
		url = url + VALUE_PASSWORD + fBuserAccessToken;
		url = url + "&userName=" + Uri.encode(userName);
		url = url + "&userFbname=" + Uri.encode(userFbName);
		url = url + "&userGender=" + userGender;
		url = url + "&fullName=" + fullName;
		url = url + "&ageRangeMin=" + ageRangeMin;
		url = url + "&ageRangeMax=" + ageRangeMax;
		url = url + "&timezone=" + timeZone;
		url = url + "&locale=" + locale;	
		url = url + deviceDataUrl();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Returns the getGames URL, carrying only the stored credentials and the version. The caller
	 * is responsible for fetching it.
	 */
	public static String getGames(){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_GET_GAMES;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Builds the getPlayers URL on the user script. Its literal keys match VALUE_USERNAME and
	 * VALUE_PASSWORD.
	 */
	public static String getFBUsers(){
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_GET_FBPLAYERS;
		url = url + "&userName=" + LocalStorage.getUsername();
		url = url + "&userPassword=" + LocalStorage.getUserPassword();	
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Authenticates with the stored password value and sends the new password as its SHA-1 hex.
	 * The method only returns the URL and writes nothing to LocalStorage itself.
	 */
	public static String setNewPassword(String newPassword){
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_SET_PASSWORD;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_NEW_PASSWORD + sha1Hash(newPassword);
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}		
		
	
	
	
	
	
	/**
	 * Starts a random-opponent game synchronously and returns the JSON that executeWeb gives back.
	 */
	public static org.json.JSONObject startNewRandomGame(){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_NEW_GAME;		
		url = url + TYPE_RANDOM_GAME;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		return WebInterface.executeWeb(url);
	}	
	
	/**
	 * The opponent name is Uri-encoded, so "Ann Lee" becomes "Ann%20Lee". The URL is returned for
	 * the caller to fetch.
	 */
	public static String startNewGameAgainstPlayerASync(String username){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_NEW_GAME;	
		url = url + TYPE_OTHER_GAME;
		url = url + VALUE_USERNAME_OPPONENT + Uri.encode(username);
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();	
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Fetches the categories for a game synchronously. getCategoriesASync builds the identical URL
	 * but returns it instead of running it.
	 */
	public static org.json.JSONObject getCategories(String gameId){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_GET_TOPICS;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_GAME_ID + gameId;
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return WebInterface.executeWeb(url);
	}
	
	public static String getCategoriesASync(String gameId){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_GET_TOPICS;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_GAME_ID + gameId;
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
		
	/**
	 * The int arguments are appended in decimal, so round 2 and question 3 give
	 * "&round=2&questionNumber=3".
	 */
	public static String getQuestion(String gameId, int round, int questionNumber){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_GET_QUESTION;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_GAME_ID + gameId;
		url = url + VALUE_ROUND + round;
		url = url + VALUE_QUESTION_NUMBER + questionNumber;
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * The game id is sent under the data key, not gameId, and the int question id is sent under
	 * questionId.
	 */
	public static String reportQuestion(String gameId, int questionId){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_REPORT_QUESTION;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_DATA + gameId;
		url = url + VALUE_QUESTION_ID + questionId;
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * The true answer is sent as a1 and the three false ones as a2 to a4. The question text goes
	 * under questionStr and topicId under category1. All text is appended as given.
	 */
	public static String submitQuestion(String answerTrue, String answerFalse1, String answerFalse2, String answerFalse3, String question, int topicId){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_SUBMIT_QUESTION;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_ANSWER1 + answerTrue;
		url = url + VALUE_ANSWER2 + answerFalse1;
		url = url + VALUE_ANSWER3 + answerFalse2;
		url = url + VALUE_ANSWER4 + answerFalse3;
		url = url + VALUE_QUESTION + question;
		url = url + VALUE_CATEGORY_1 + topicId;
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		return url;
	}
	
	/**
	 * The two chosen category ids are sent as category1 and category2, so 4 and 7 give
	 * "&category1=4&category2=7".
	 */
	public static String chooseCategories(String gameId, int cat1, int cat2){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_CHOOSE_TOPICS;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_GAME_ID + gameId;
		url = url + VALUE_CATEGORY_1 + cat1;
		url = url + VALUE_CATEGORY_2 + cat2;
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	
	
	/**
	 * Fetches one game synchronously. getGameASync builds the same URL and returns it instead.
	 */
	public static org.json.JSONObject getGame(String gameId){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_GET_GAME;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_GAME_ID + gameId;
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return WebInterface.executeWeb(url);
	}
	
	public static String getGameASync(String gameId){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_GET_GAME;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_GAME_ID + gameId;
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;		
	}
	
	/**
	 * Takes the round as a String, while getQuestion takes it as an int. Either way it lands in
	 * the URL as the same decimal text.
	 */
	public static String getQuestions(String gameId, String round){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_GET_QUESTIONS;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_GAME_ID + gameId;
		url = url + VALUE_ROUND + round;
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Appends the four answers as a1 to a4, in argument order, after the game id and the round.
	 */
	public static String sendAnswers(String gameId, String round, String a1, String a2, String a3, String a4){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_SEND_ANSWERS;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_GAME_ID + gameId;
		url = url + VALUE_ROUND + round;
		url = url + VALUE_ANSWER1 + a1;
		url = url + VALUE_ANSWER2 + a2;
		url = url + VALUE_ANSWER3 + a3;
		url = url + VALUE_ANSWER4 + a4;
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Returns the cancelGame URL for one game id.
	 */
	public static String cancelGameASync(String gameId){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_CANCEL_GAME;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_GAME_ID + gameId;
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Adds a friend synchronously. The friend's name is appended without encoding.
	 */
	public static org.json.JSONObject addFriend(String usernameFriend){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_ADD_FRIEND;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_USERNAME_FRIEND + usernameFriend;
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return WebInterface.executeWeb(url);
	}
	
	/**
	 * Builds the same addFriend URL as addFriend and returns it without running it.
	 */
	public static String addFriendASync(String usernameFriend){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_ADD_FRIEND;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_USERNAME_FRIEND + usernameFriend;
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Deletes a friend synchronously, using the same parameter layout as addFriend.
	 */
	public static org.json.JSONObject deleteFriend(String usernameFriend){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_DELETE_FRIEND;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_USERNAME_FRIEND + usernameFriend;
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return WebInterface.executeWeb(url);
	}
	
	/**
	 * Builds the same deleteFriend URL and returns it without running it.
	 */
	public static String deleteFriendASync(String usernameFriend){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_DELETE_FRIEND;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_USERNAME_FRIEND + usernameFriend;
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Returns the getFriends URL, which carries only the stored credentials and the version.
	 */
	public static String getFriends(){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_GET_FRIENDS;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		return url;
	}
	
	/**
	 * The user to block is sent under the blockedUsername key, as given.
	 */
	public static String blockUserASync(String usernameToBlock){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_BLOCK_USER;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_BLOCKED_USERNAME + usernameToBlock;
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * This and the other getStats builders below share one shape: stored credentials plus the
	 * version. They differ only in their ACTION_ fragment.
	 */
	public static String getStatsAllTime(){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_GET_STATS_ALLTIME;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		return url;
	}
	
	public static String getStatsWeek(){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_GET_STATS_WEEK;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		return url;
	}
	
	public static String getStatsQuestions(){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_GET_STATS_QUESTIONS;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		return url;
	}
	
	public static String getStatsMain(){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_GET_STATS_MAIN;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		return url;
	}
	
	public static String getStatsCategories(){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_GET_STATS_CATEGORIES;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		return url;
	}
	
	public static String getStatsOpponents(){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_GET_STATS_OPPONENTS;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		return url;
	}
	
	/**
	 * Returns the getChallenges URL, which carries only the stored credentials.
	 */
	public static String getChallenges(){
		String url = returnURL();
		url = url + GAMES_URL;
		url = url + ACTION_GET_CHALLENGES;
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Runs synchronously on the user script, with the opponent's name sent under the data key.
	 */
	public static org.json.JSONObject notifyServer(String opponentUsername){
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_NOTIFY;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_DATA + opponentUsername;
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return WebInterface.executeWeb(url);
	}
	
	/**
	 * The type argument is appended verbatim with no key of its own. It must therefore be a
	 * fragment that starts with "&", such as one of the INVITATION_TYPE_ constants.
	 */
	public static org.json.JSONObject getInviteText(String type){			
		String url = returnURL();			
		url = url + USER_URL;
		url = url + ACTION_GET_INVITATION_PHRASE;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + type;
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return WebInterface.executeWeb(url);
	}
	
	/**
	 * Fetches the whole chat with an opponent synchronously. The opponent name is appended as
	 * given.
	 */
	public static org.json.JSONObject getChat(String opponentUsername){
		String url = returnURL();
		url = url + CHAT_URL;
		url = url + ACTION_GET_CHAT;
		url = url + VALUE_USERNAME_OPPONENT + opponentUsername;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return WebInterface.executeWeb(url);
	}	
	
	/**
	 * Like getChat, but it also sends the time string as chatTime, so the server can limit the
	 * reply to messages from that point on.
	 */
	public static org.json.JSONObject getChatFromTime(String opponentUsername, String time){
		String url = returnURL();
		url = url + CHAT_URL;
		url = url + ACTION_GET_CHATFROMTIME;
		url = url + VALUE_USERNAME_OPPONENT + opponentUsername;
		url = url + VALUE_CHAT_TIME + time;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return WebInterface.executeWeb(url);
	}
	
	/**
	 * Builds the same URL as getChat and returns it instead of running it.
	 */
	public static String getChatASync(String opponentUsername){
		String url = returnURL();
		url = url + CHAT_URL;
		url = url + ACTION_GET_CHAT;
		url = url + VALUE_USERNAME_OPPONENT + opponentUsername;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Builds the same URL as getChatFromTime and returns it instead of running it.
	 */
	public static String getChatFromTimeASync(String opponentUsername, String time){
		String url = returnURL();
		url = url + CHAT_URL;
		url = url + ACTION_GET_CHATFROMTIME;
		url = url + VALUE_USERNAME_OPPONENT + opponentUsername;
		url = url + VALUE_CHAT_TIME + time;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Fetches a chat synchronously by the id passed in, sent under the parseId key.
	 */
	public static org.json.JSONObject getChatById(String parseId){
		String url = returnURL();
		url = url + CHAT_URL;
		url = url + ACTION_GET_CHATBYID;
		url = url + VALUE_PARSE_ID + parseId;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return WebInterface.executeWeb(url);
	}
	
	/**
	 * Posts a chat message synchronously. The message, opponent name and game id are appended as
	 * given.
	 */
	public static org.json.JSONObject postChat(String opponentUsername, String chatMessage, String gameId){
		String url = returnURL();		
		url = url + CHAT_URL;
		url = url + ACTION_POST_CHAT;
		url = url + VALUE_USERNAME_OPPONENT + opponentUsername;
		url = url + VALUE_CHAT_MESSAGE + chatMessage;
		url = url + VALUE_GAME_ID + gameId;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
			 
		return WebInterface.executeWeb(url);
	}
	
	/**
	 * Builds the same URL as postChat and returns it instead of running it.
	 */
	public static String postChatASync(String opponentUsername, String chatMessage, String gameId){
		String url = returnURL();
		url = url + CHAT_URL;
		url = url + ACTION_POST_CHAT;
		url = url + VALUE_USERNAME_OPPONENT + opponentUsername;
		url = url + VALUE_CHAT_MESSAGE + chatMessage;
		url = url + VALUE_GAME_ID + gameId;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Returns the URL for deleting the chat history with one opponent.
	 */
	public static String deleteChatHistory(String opponentUsername){
		String url = returnURL();
		url = url + CHAT_URL;
		url = url + ACTION_DELETE_CHAT;
		url = url + VALUE_USERNAME_OPPONENT + opponentUsername;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Returns the URL for listing chat partners, which carries only the stored credentials.
	 */
	public static String getChatPartners(){
		String url = returnURL();
		url = url + CHAT_URL;
		url = url + ACTION_GET_CHAT_PARTNERS;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Sends the device id and only the OS, hardware and screen fields, with no stored credentials.
	 * The carrier, operator and phone-number fields that deviceDataUrl would add are left out.
	 */
	public static String openedSS0(Context context){
		String mData = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);		
		L.debug("TriviaApp", "uniqueId: " + mData);
	
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_OPENED_SS0;		
		url = url + VALUE_DATA + mData;
		url = url + VALUE_USER_DEVICE_OS + DeviceInfo.returnAndroidVersion();
		url = url + VALUE_USER_DEVICE_HW + DeviceInfo.returnDeviceName();
		url = url + VALUE_USER_DEVICE_SCR + DeviceInfo.returnScreenDimensions();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;	
	}
	
	/**
	 * Returns the getFaqData URL, which carries the stored credentials and the version.
	 */
	public static String getFAQ(){
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_GET_FAQ;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	
	}
	
	/**
	 * The feedback text is sent under the data key, appended as given.
	 */
	public static String sendFeedbackMessage(String message){		
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_SEND_MESSAGE;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_DATA + message;
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Returns the URL for the in-app product data, which carries only the stored credentials.
	 */
	public static String getInAppProducts(){
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_GET_IN_APP_PRODUCTS;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * The level bounds are appended as decimal ints, so 3 and 10 give "&levelMin=3&levelMax=10".
	 */
	public static String getPlayersOnline(int lvlMin, int lvlMax){
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_GET_PLAYERS_ONLINE;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_LEVELMIN + lvlMin;
		url = url + VALUE_LEVELMAX + lvlMax;
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Form-encodes both values before building the URL. URLEncoder turns spaces into "+" and "="
	 * into "%3D", so "a b=c" becomes "a+b%3Dc". Reassigning the parameters lets the encoded text
	 * flow into the URL.
	 */
	public static String registerInAppPurchase(String jsonsData, String signature){		
		try {
			// UTF-8 is a charset every Java platform must support, so this catch is not expected
			// to run.
			jsonsData = URLEncoder.encode(jsonsData, "UTF-8");
			signature = URLEncoder.encode(signature, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_REGISTER_IN_APP_PURCHASE;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_JSONDATA + jsonsData;
		url = url + VALUE_SIGNATURE + signature;
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Sends the product details under productInfo and the country value under countryInfo, both
	 * appended as given.
	 */
	public static String deniedInAppPurchase(String jsonDetails, String cc){				
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_DENIED_IN_APP_PURCHASE;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();	
		url = url + VALUE_PRODUCT_INFO + jsonDetails;
		url = url + VALUE_COUNTRY_INFO + cc;
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * The flag picks the survey kind, and the price is appended in decimal. For example, true and
	 * 50 give "&playfulSurvey=playful&surveyPrice=50", while false gives "standard".
	 */
	public static String registerPollfish(boolean playful, int price){
		String playfulStr = "standard";
		if(playful){
			playfulStr = "playful";
		}
		
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_REGISTER_POLLFISH;
		url = url + VALUE_FIELD_PLAYFULSURVEY + playfulStr;
		url = url + VALUE_FIELD_SURVEYPRICE + price;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Reuses the registerPollfish action with fixed values. The query always carries
	 * "&playfulSurvey=none&surveyPrice=0".
	 */
	public static String deniedPollfish(){
		String playfulStr = "none";
		int price = 0;
		
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_REGISTER_POLLFISH;
		url = url + VALUE_FIELD_PLAYFULSURVEY + playfulStr;
		url = url + VALUE_FIELD_SURVEYPRICE + price;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * The profile to read goes under profileName, ahead of the caller's own credentials.
	 */
	public static String getProfile(String profileName){
		String url = returnURL();
		url = url + PERSONAL_URL;
		url = url + ACTION_GET_PROFILE;
		url = url + VALUE_PROFILENAME + profileName;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Builds a plain upload URL, then passes it through encryptedUrl. The result has the form
	 * "<base>fileHandler.php?p=<hex>&v=<version>".
	 */
	public static String uploadProfilePicEncUrl(){
		String url = returnLiveURL();
		url = url + FILE_URL;
		url = url + ACTION_UPLOAD_PROFILE_PIC;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		// This call must come after the version pair. encryptedUrl encrypts everything from "?" to
		// the end, so any fragment appended after this call would stay in the clear.
		url = encryptedUrl(url); 
		
		return url;
	}
	
	/**
	 * Same steps as uploadProfilePicEncUrl, with the uploadExtraPic action instead.
	 */
	public static String uploadExtraPicEncUrl(){
		String url = returnLiveURL();
		url = url + FILE_URL;
		url = url + ACTION_UPLOAD_EXTRA_PIC;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		url = encryptedUrl(url); 
		
		return url;
	}
	
	/**
	 * Builds a fileHandler URL that is not passed through encryptedUrl. The file name and
	 * credentials therefore stay in the plain query.
	 */
	public static String deletePic(String filename){
		String url = returnLiveURL();
		url = url + FILE_URL;
		url = url + ACTION_DELETE_PIC;
		url = url + VALUE_FILENAME + filename;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * The file name, credentials and version are all encrypted into the p parameter by
	 * encryptedUrl.
	 */
	public static String getPic(String filename){
		String url = returnLiveURL();
		url = url + FILE_URL;
		url = url + ACTION_GET_PIC;
		url = url + VALUE_FILENAME + filename;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		url = encryptedUrl(url); 
		
		return url;		
	}
	
	/**
	 * Same steps as getPic, with the getPicAvatarCircle action instead.
	 */
	public static String getPicAvatar(String filename){
		String url = returnLiveURL();
		url = url + FILE_URL;
		url = url + ACTION_GET_PIC_AVATAR;
		url = url + VALUE_FILENAME + filename;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		url = encryptedUrl(url);
		
		return url;
	}
	
	/**
	 * Uses the profile script with returnURL. The description text is appended as given.
	 */
	public static String sendProfileDescription(String description){
		String url = returnURL();
		url = url + PERSONAL_URL;
		url = url + ACTION_SEND_DESCRIPTION;
		url = url + VALUE_DESCRIPTION + description;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;			
	}
	
	/**
	 * The reported user goes under reportedUsername, ahead of the caller's own credentials.
	 */
	public static String reportProfile(String reportedUsername){
		String url = returnURL();
		url = url + PERSONAL_URL;
		url = url + ACTION_REPORT_PROFILE;
		url = url + VALUE_REPORTED_USERNAME + reportedUsername;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;			
	}
	
	/**
	 * Sends both the reported user and the file name, so the server knows which picture is meant.
	 */
	public static String reportPic(String reportedUsername, String filename){
		String url = returnURL();
		url = url + PERSONAL_URL;
		url = url + ACTION_REPORT_PIC;
		url = url + VALUE_REPORTED_USERNAME + reportedUsername;
		url = url + VALUE_FILENAME + filename;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;			
	}
	
	/**
	 * Sets a profile picture through the profile script, not the file handler, so no encryption is
	 * applied.
	 */
	public static String setProfilePic(String filename){
		String url = returnURL();
		url = url + PERSONAL_URL;
		url = url + ACTION_SET_PROFILE_PIC;
		url = url + VALUE_FILENAME + filename; 
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;			
	}
	
	
	/**
	 * Sends the device id together with the stored credentials, so the server can tie the event to
	 * both the device and the account.
	 */
	public static String termsShown(Context context){
		String mData = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);		
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_TERMS_SHOWN;
		url = url + VALUE_DATA + mData;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Same parameters as termsShown, with the termsAccepted action instead.
	 */
	public static String termsAccepted(Context context){
		String mData = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);		
		String url = returnURL();
		url = url + USER_URL;
		url = url + ACTION_TERMS_ACCEPTED;
		url = url + VALUE_DATA + mData;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * Returns the tournament-screen URL, which carries only the stored credentials.
	 */
	public static String getTournamentScreenInfo(){
		String url = returnURL();
		url = url + USER_URL;	
		url = url + ACTION_COMPETITION_INFO;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
	
	/**
	 * The pin is appended as given under the pin key.
	 */
	public static String sendPinForTournament(String pin){
		String url = returnURL();
		url = url + USER_URL;	
		url = url + ACTION_COMPETITION_SEND_PIN;
		url = url + VALUE_PIN + pin;
		url = url + VALUE_USERNAME + LocalStorage.getUsername();
		url = url + VALUE_PASSWORD + LocalStorage.getUserPassword();
		url = url + VALUE_FIELD_VERSION + App.VERSION;
		
		return url;
	}
		
	//Utilities
	public static String sha1Hash( String toHash ){
		// Hashes the UTF-8 bytes of the input with SHA-1 and writes the 20-byte digest as 40
		// lowercase hex characters. For example, "abc" gives
		// "a9993e364706816aba3e25717850c26c9cd0d89d".
		byte[] digest = null;
		
		try
	    {
	        MessageDigest SHA1 = MessageDigest.getInstance("SHA-1");
	        // Encoding as UTF-8 makes the same text hash to the same bytes whatever the device's
	        // default charset is.
	        digest = SHA1.digest(toHash.getBytes("UTF-8"));	        
	    }
	    catch (NoSuchAlgorithmException e)
	    {
	        e.printStackTrace();
	    }
		catch (UnsupportedEncodingException e) {
	        e.printStackTrace();
	    }
		
		StringBuilder sb = new StringBuilder();
	    for (byte b : digest) {
	    	// "%02X" pads each byte to two digits and prints negative bytes as their unsigned
	    	// value. Byte -1 becomes "FF" and byte 10 becomes "0A".
	    	sb.append(String.format("%02X", b));
	    }
	    // Locale.US keeps the lowercasing independent of the device locale, so the output is
	    // always plain a to f hex.
	    return sb.toString().toLowerCase(Locale.US);
	}
	
	// Replaces the query part with its encrypted hex form in the p parameter
	public static String encryptedUrl(String url){
		
		String encUrl = "";
		// x is the index of the first "?", or -1 when the URL has none.
		int x = url.indexOf("?");
		
		// Requires a "?" that is not the first character. Otherwise the input comes back
		// unchanged.
		if(x > 0){
			encUrl = encUrl + url.substring(0, x);
			
			String byteStr = "";
			
			try {
				ApiCrypter apiCrypt = new ApiCrypter();
				// substring(x) keeps the "?" itself, so the ciphertext covers "?action=…&v=…".
				// Only the path before it stays readable.
				byteStr = ApiCrypter.bytesToHex(apiCrypt.encrypt(url.substring(x)));
				encUrl = encUrl + "?p=" + byteStr;
				// The version is appended again outside the ciphertext, so it can be read without
				// decrypting.
				encUrl = encUrl + VALUE_FIELD_VERSION + App.VERSION;
			} catch (Exception e) {
				// If encryption throws, encUrl still holds only the path before "?". The caller
				// then gets a URL with no query at all.
				e.printStackTrace();				
			}
			L.debug("encURL", encUrl);
		} else{
			encUrl = url;	
		}
		
		return encUrl;
	}
}
