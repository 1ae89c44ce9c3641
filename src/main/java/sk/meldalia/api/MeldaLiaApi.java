package sk.meldalia.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import sk.meldalia.api.callbacks.CreditUpdateListener;
import sk.meldalia.api.entities.InfoScreen;
import sk.meldalia.api.entities.PhonebookContact;
import sk.meldalia.api.entities.SenderNumber;
import sk.meldalia.api.exceptions.BadPhoneNumberException;
import sk.meldalia.api.exceptions.DateIntervalException;
import sk.meldalia.api.exceptions.EmptyRecipientsList;
import sk.meldalia.api.exceptions.InvalidCharsetException;
import sk.meldalia.api.exceptions.LoginUnsuccessfulException;
import sk.meldalia.api.exceptions.NetworkErrorException;
import sk.meldalia.api.exceptions.UnknownException;
import sk.meldalia.api.resultClasses.SmsLengthInfo;
import sk.meldalia.api.resultClasses.SmsSendResult;

/**
 * Class that wraps meldalia.sk API
 * 
 *
 */
public class MeldaLiaApi {
	/**
	 * Base url of REST API. The server root can be set by the system property meldalia.server.
	 */
	public final static String baseUrl = System.getProperty("meldalia.server", "https://api.meldalia.sk/")+"desktopapp_win_01/";
	/**
	 * User name (or email)
	 */
	private String username;
	/**
	 * User password
	 */
	private String password;
	/**
	 * Array list of listeners that are called when credit is updated
	 */
	private ArrayList<CreditUpdateListener> creditUpdateListeners=new ArrayList<CreditUpdateListener>();
	/**
	 * Cached credit value, filled only by cacheCredit and returned by getCredit while the cache is
	 * fresh.
	 */
	private double credit=0;
	/**
	 * Time in milliseconds when credit was last cached. Zero forces the next getCredit call to ask
	 * the server, because the elapsed time is then far above the five minute window.
	 */
	private long creditRequestedTime=0;
	/**
	 * Character codes accepted by validateCharset. The check compares a char with each boxed
	 * Integer by numeric value, so the order of entries doesn't matter, but only single UTF-16
	 * chars can ever match.
	 */
	public final static Integer[] validCharacters = new Integer[] {
		      64,0,163,36,165,232,233,249,236,242,231,199,10,216,248,13,197,229,916,95,934,915,923,937,928,936,931,920,926,
		      160,12,94,123,125,92,91,126,93,124,8364,198,230,223,201,32,33,34,35,164,37,38,39,40,41,42,43,44,45,46,47,48,49,50,51,52,53,54,55,56,57,58,59,60,61,62,63,
		      161,65,913,66,914,67,68,69,917,70,71,72,919,73,921,74,75,922,76,77,924,78,925,79,927,80,929,81,82,83,84,932,85,86,87,88,935,89,933,90,918,
		      196,214,209,220,167,191,97,98,99,100,101,102,103,104,105,106,107,108,109,110,111,112,113,114,115,116,117,118,119,120,121,122,228,246,241,252,224 };
	/**
	 * List view backed by validCharacters. Arrays.asList keeps the array's contents, so writing
	 * into the public array also changes this list.
	 */
	private static List<Integer> validCharactersList = Arrays.asList(validCharacters);
	/**
	 * Characters counted as two units by getMessageLength. 0x20ac is written as a number, which is
	 * the same char as 8364 in validCharacters.
	 */
	private final static Character[] extendedMembers = new Character[] {'|' , '^' ,  0x20ac, '{' ,'}','\\','[','~',']' };
        private static List<Character> extendedMembersList = Arrays.asList(extendedMembers);
	/**
	 * Creates MeldaLiaApi instance
	 * @param username User name or email
	 * @param password User password
	 * @throws NetworkErrorException Unable to reach SMS pripomienky server.
	 * @throws LoginUnsuccessfulException Username or password is incorrect 
	 */
	public MeldaLiaApi(String username, String password) throws NetworkErrorException, LoginUnsuccessfulException {
		// The login check runs before the fields are set, so a failed login never yields an
		// instance with stored credentials.
		// A reachable server that rejects the credentials is reported as
		// LoginUnsuccessfulException, separate from network failures.
		if(!isValidUser(username, password)) {
			throw new LoginUnsuccessfulException("Login unsuccessful");
		}
		this.username=username;
		this.password=password;
		
	}
	
	/**
	 * Requests credit from server without using cached value
	 * @return Amount of credit
	 * @throws NetworkErrorException
	 * @throws LoginUnsuccessfulException
	 */
	public double forceGetCredit() throws NetworkErrorException, LoginUnsuccessfulException {
		// Resetting the timestamp makes the five minute check in getCredit fail, so the next
		// lookup always goes to the server and refreshes the cache.
		creditRequestedTime=0; 
		return getCredit();
	}
	
	/**
	 * Gets user credit from server. Method caches credit value and updates it every 5 minutes. 
	 * Returns credit value
	 * @return Current credit
	 * @throws NetworkErrorException
	 * @throws LoginUnsuccessfulException
	 */
	public double getCredit() throws NetworkErrorException, LoginUnsuccessfulException {
		URL url;
		long now=System.currentTimeMillis();
		// 300000 ms is five minutes. Within that window the cached value is returned without a
		// request, so the first call after construction always reaches the server.
		if((now-creditRequestedTime) <=300000)  {
			return credit;
		}
		try {
			url = new URL(baseUrl+"GetCredit.sms?user="+URLEncoder.encode(username,"UTF-8")+"&pass="+URLEncoder.encode(password,"UTF-8"));
	    URLConnection connection = url.openConnection();

	    // Get the response
	    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	    String response = reader.readLine();
	    reader.close();
	    // The expected reply is "status:credit", for example "00:12.5". Any status other than "00"
	    // is treated as a failed login.
	    String[] parsed=response.split(":");
	    // An empty first line makes parsed[0] an empty string, which also ends up as
	    // LoginUnsuccessfulException.
	    if(!parsed[0].equals("00")) {
	    	throw new LoginUnsuccessfulException("Login unsuccessful");
	    }
	    // Every successful reply refreshes both the cached value and its timestamp.
	    cacheCredit(Double.valueOf(parsed[1]));
	    return Double.valueOf(parsed[1]);
		} catch (IOException e) {
			throw new NetworkErrorException(e.getMessage());
		}
	    
	    
	}
	
	/**
	 * Gets scheduling restriction from the server, which is number of free days between sending and scheduling time of the message.
	 * @return Number of restricted days.
	 * @throws NetworkErrorException
	 * @throws LoginUnsuccessfulException
	 * @throws UnknownException
	 */
	public int getSchedulingRestrictionInDays() throws NetworkErrorException, LoginUnsuccessfulException, UnknownException {
		URL url;
		try {
			url = new URL(baseUrl+"SchedulingRestriction.sms?user="+URLEncoder.encode(username,"UTF-8")+"&pass="+URLEncoder.encode(password,"UTF-8"));
		    URLConnection connection = url.openConnection();
		    // Get the response
		    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		    String response = reader.readLine();
		    reader.close();
		    // "01" is the login error code. Any other reply must be a bare integer, or it is
		    // reported as UnknownException.
		    if(response.equals("01")) {
		    	throw new LoginUnsuccessfulException("Login unsuccessful");
		    }
		    Integer d;
		    try {
		    	d=Integer.valueOf(response);
		    } catch(NumberFormatException ex) {
		    	throw new UnknownException("Scheduling restriction can't be parsed as Integer");
		    }
		    
		    return d;
		} catch (IOException e) {
			throw new NetworkErrorException(e.getMessage());
		}
	}
	
	/**
	 * Retrieves a list of available sender phone numbers.
	 * @return List of objects that represents sender phone numbers.
	 * @throws NetworkErrorException
	 * @throws LoginUnsuccessfulException
	 * @throws UnknownException
	 */
	public SenderNumber[] listSenderNumbers() throws NetworkErrorException, LoginUnsuccessfulException, UnknownException {
		URL url;
		try {
			url = new URL(baseUrl+"ListSenders.sms?user="+URLEncoder.encode(username,"UTF-8")+"&pass="+URLEncoder.encode(password,"UTF-8"));
		    URLConnection connection = url.openConnection();
		    // Get the response
		    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		    ArrayList<SenderNumber> ret=new ArrayList<SenderNumber>();
		    String response = reader.readLine();
		    
		    // The first line is a status code. Only "00" is followed by data lines.
		    if(!response.equals("00")) {
		    	if(response.equals("01")) {
		    		throw new LoginUnsuccessfulException("Login unsuccessful");	
		    	} else {
		    		throw new UnknownException("Unknown response from server");
		    				
		    	}
		    }
		    
		    while((response=reader.readLine())!=null) {
		    	// The limit of 3 keeps any further colons inside the third field, so
		    	// "5:123:Name:x" gives id 5, "123" and "Name:x".
		    	String[] parsed=response.split(":",3);
		    	ret.add(new SenderNumber(Integer.valueOf(parsed[0]),parsed[1],parsed[2]));
		    }
		    
		    return ret.toArray(new SenderNumber[] { });
		} catch (IOException e) {
			throw new NetworkErrorException(e.getMessage());
		}
	}
	
	
	/**
	 * Stores cached credit value and time into class variables. 
	 * @param value Current credit amount.
	 */
	private void cacheCredit(Double value) {
		// The timestamp is taken when the value is stored, which starts a new five minute window
		// for getCredit.
		creditRequestedTime=System.currentTimeMillis();
		credit=value;
	}
	
	/**
	 * For all registered listeners calls creditUpdate method and passes new credit value to it
	 * @param newValue New credit amount
	 */
	public void updateCreditListeners(double newValue) {
		// Listeners are called in the order they were registered, on the caller's thread.
		Iterator<CreditUpdateListener> iter=creditUpdateListeners.iterator();
		while(iter.hasNext()) {
			iter.next().creditUpdate(newValue);
		}
	}
	
	/**
	 * Registers edit credit listener object and calls its creditUpdate right away. 
	 * @param listener CreditUpdateListener object that is called when user credit is updated.
	 */
	public void registerCreditUpdateListener(CreditUpdateListener listener) {
		creditUpdateListeners.add(listener);
		try{
			// Any failure while fetching credit is swallowed, so registering always succeeds. In
			// that case the listener gets no first value.
			updateCreditListeners(getCredit());
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Tests log in
	 * @param username User name
	 * @param password User password
	 * @return Boolean value true if username and password are correct false otherwise. 
	 * @throws NetworkErrorException if it's not possible to connect to the server. 
	 */
	public final static boolean isValidUser(String username, String password) throws NetworkErrorException {
		URL url;
		try {
			url = new URL(baseUrl+"IsValidUser.sms?user="+URLEncoder.encode(username,"UTF-8")+"&pass="+URLEncoder.encode(password,"UTF-8"));
		    URLConnection connection = url.openConnection();
		    // Get the response
		    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		    String response = reader.readLine();
		    reader.close();
		    // Only the exact reply "YES" counts as a valid login. Anything else, including an
		    // empty line, means false.
		    if(!response.equals("YES")) {
		    	return false;
		    }
		    return true;
		} catch (IOException e) {
			throw new NetworkErrorException(e.getMessage());
		}
	}
	
	/**
	 * Sends SMS message to server. 
	 * @param senderNumberId Id of selected sender phone number, that was get by method listSenderNumbers
	 * @param recipients Comma separated list of recipients phones. Supported international phone format, tags are not supported.
	 * @param scheduleOn Time and date to send message in future. Must be set to 0, 15, 30 or 45 minutes value otherwise DateIntervalException will be thrown
	 * @param message Text message that will be send to recipients
	 * @return Object of class SmsSendResult
	 * @throws NetworkErrorException Cannot contact SMS Pripomienky API
	 * @throws LoginUnsuccessfulException Wrong username or password.
	 * @throws BadPhoneNumberException Message cannot be send because of wrong recipient format or invalid phone number.
	 * @throws EmptyRecipientsList Comma separated list of recipients is empty
	 * @throws UnknownException UnknownException thrown on not documented responses from server
	 * @throws InvalidCharsetException While method calls validateCharset we found, that message text contains some unsupported characters
	 * @throws DateIntervalException Schedule date must be set to 0, 15, 30 or 45minutes interval
	 */
	public SmsSendResult sendSms(int senderNumberId, String recipients, Date scheduleOn, String message) throws NetworkErrorException, LoginUnsuccessfulException, BadPhoneNumberException, EmptyRecipientsList, UnknownException, InvalidCharsetException, DateIntervalException {
		// The whole message is checked against validCharacters before any request is sent.
		if(!validateCharset(message)) {
			throw new InvalidCharsetException("Message text contains invalid characters. Please use validateCharset(char ch) method to validate input.");
		}
		// Spaces are removed first, so "+421 900, 123" passes the pattern as "+421900,123".
		recipients=recipients.replaceAll(" ", "");
		if(!recipients.matches("^[+,0-9]+$")) {
			throw new BadPhoneNumberException("","Invalid phone number list format");
		}
		// One trailing comma is dropped, so "123," is sent as "123". An empty string never reaches
		// this point because the pattern needs at least one character.
		if(recipients.charAt(recipients.length()-1)==',') {
			recipients=recipients.substring(0, recipients.length()-1);
		}
		String dateQuery="";
		if(scheduleOn!=null) {
			Calendar cal=Calendar.getInstance();
			cal.setTime(scheduleOn);
			// The minute is read in the default time zone of the JVM. Its quarter hours are the
			// Slovak zone's quarter hours too.
			int min=cal.get(Calendar.MINUTE);
			// Only quarter-hour minutes are accepted. Seconds are not checked, and the format
			// below drops them anyway.
			if(min!=0 && min!=15 && min!=30 && min!=45) {
				throw new DateIntervalException("Invalid minutes interval");
			} 
			SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm");
			df.setTimeZone(TimeZone.getTimeZone("Europe/Bratislava"));
			try {
				// The time is sent with a fixed timezone parameter, so it is formatted in that zone.
				dateQuery="&schedule_on_timezone=slovakia&schedule_on="+URLEncoder.encode(df.format(scheduleOn),"UTF-8");
			} catch (UnsupportedEncodingException ex) {
			}
		}
		URL url;
		try {
			url = new URL(baseUrl+"SendSms.sms?user="+URLEncoder.encode(username,"UTF-8")+"&pass="+URLEncoder.encode(password,"UTF-8")+"&recipients="+URLEncoder.encode(recipients,"UTF-8")+"&message="+URLEncoder.encode(message,"UTF-8")+"&sender="+senderNumberId+dateQuery);
		    URLConnection connection = url.openConnection();
		    // Get the response
		    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		    String response = reader.readLine();
		    reader.close();
		    // Replies have the form "code:credit[:detail]". Codes 00, 02 and 03 carry the updated
		    // credit in the second field.
		    String[] parsed=response.split(":");
		    if(parsed[0].equals("00")) {
		    	cacheCredit(Double.valueOf(parsed[1]));
		    	// getCredit returns the value just cached, because the timestamp was reset a
		    	// moment before, so listeners see the credit reported by this send.
		    	updateCreditListeners(getCredit());
		    	return new SmsSendResult();
		    }
		    
		    if(parsed[0].equals("01")) {
		    	throw new LoginUnsuccessfulException("Login unsuccessful");
		    }
		    
		    if(parsed[0].equals("02")) {
		    	cacheCredit(Double.valueOf(parsed[1]));
		    	updateCreditListeners(getCredit());
		    	// SMS not sent because some of phone numbers are not valid
		    	if(parsed.length==3) {
		    		throw new BadPhoneNumberException(parsed[2],"Invalid phone number format: "+parsed[2]);
		    	} else {
		    		throw new BadPhoneNumberException("","Invalid list format");
		    	}
		    }
		    
		    if(parsed[0].equals("03")) {
		    	cacheCredit(Double.valueOf(parsed[1]));
		    	updateCreditListeners(getCredit());
                        // SMS sent
                        return new SmsSendResult(parsed[2]);
		    }
		    
		    // Recipients list is empty
		    if(parsed[0].equals("04")) {
		    	throw new EmptyRecipientsList("Empty recipients list");
		    }
		    
		    throw new UnknownException("Unknown response from server");

		} catch (IOException e) {
			throw new NetworkErrorException(e.getMessage());
		}
	}
	
	/**
	 * Gets information about sending SMS message.
	 * @param message Message you want to get long for
	 * @return Object of class SmsLengthInfo that stores number of SMS needed for message, number of used characters and number of available characters.
	 */
	public static SmsLengthInfo getMessageLength(String message) {
		// Counts message units, with each char in extendedMembersList counted as two.
		int used=0;
		
		for(int i=0;i<message.length();i++) {
			
			if(extendedMembersList.contains(message.charAt(i))) {
				used+=2;
			} else {
				used+=1;
			}
		}
		
		int smsCount=1;
		int left=0;
		
		// A single SMS holds 160 units. Longer messages are split into parts of 153 units each.
		if(used>160) {
			// This loop leaves in used only the units that fall into the last part. For example,
			// 400 units give 3 SMS, used 94 and left 59.
			while(used>153) {
				used-=153;
				smsCount++;
			} 
			left=153-used;
		} else {
			// At 160 units or fewer there is one SMS, and used is the full count. An empty message
			// gives left 160.
			left=160-used;
		}
		
		return new SmsLengthInfo(smsCount, used, left);
	}
	
	/**
	 * Calls getMessageLength method and returns string in format AA/BB, where AA is the number of characters left and BB is number of SMS messages required to send user message. 
	 * @param message Message you want to get
	 * @return Information about sending SMS message (number of characters left/number of SMS used).
	 */
	public static String getMessageLengthAsString(String message) {
		SmsLengthInfo info=getMessageLength(message);
		return info.getCharsLeft()+"/"+info.getSmsCount();
	}
	
	/**
	 * Static function that checks if char is valid SMS pripomienky character.
	 * @param ch Char we want to validate
	 * @return Boolean if char has valid SMS pripomienky character
	 */
	public static boolean validateCharset(char ch) {
		// This is a linear scan, and Integer unboxes so the comparison is by numeric value.
		for(int i=0;i<validCharacters.length;i++) {
			if(validCharacters[i]==ch) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Static method that parses whole string and validates characters
	 * @param s
	 * @return Boolean if all characters are valid SMS pripomienky character.
	 */
	public static boolean validateCharset(String s) {
		// An empty string has no characters to reject, so it returns true.
		char[]ch=s.toCharArray();
		for(int i=0;i<ch.length;i++) {
			if(!validateCharset(ch[i])) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Converts special Slovak  characters to ASCII characters
	 * @param ch Char to convert
	 * @return String that represents fixed input character. If there is no fixed string returns empty string.
	 */
	public static String fixInvalidCharacter(char ch) {
		// Only the listed accented letters have an ASCII replacement. Any other char gives an
		// empty string, including characters that are already valid.
		String ret="";
		switch(ch) {
			case '\u00c1':
				ret="A";
				break;
			case '\u00cd':
				ret="I";
				break;
			case '\u00d3':
				ret="O";
				break;
			case '\u00da':
				ret="U";
				break;
			case '\u00dd':
				ret="Y";
				break;
			case '\u00e1':
				ret="a";
				break;
			case '\u00ed':
				ret="i";
				break;
			case '\u00f3':
				ret="o";
				break;
			case '\u00f4':
				ret="o";
				break;
			case '\u00fa':
				ret="u";
				break;
			case '\u00fd':
				ret="y";
				break;
			case '\u010c':
				ret="C";
				break;
			case '\u010d':
				ret="c";
				break;
			case '\u0139':
				ret="L";
				break;
			case '\u013a':
				ret="l";
				break;
			case '\u013d':
				ret="L";
				break;
			case '\u013e':
				ret="l";
				break;
			case '\u0147':
				ret="N";
				break;
			case '\u0148':
				ret="n";
				break;
			case '\u0160':
				ret="S";
				break;
			case '\u0161':
				ret="s";
				break;
			case '\u0164':
				ret="T";
				break;
			case '\u0165':
				ret="t";
				break;
			case '\u017d':
				ret="Z";
				break;
			case '\u017e':
				ret="z";
				break;
			default:
				ret="";
				break;
		}
		return ret;
	}
	
	/** 
	 * Static method that validates phone numbers. String can contain plus prefix and characters 0-9.
	 * @param phoneNumber String that represents phone number
	 * @return True if is valid phone number
	 */
	public static boolean validatePhoneNumber(String phoneNumber) {
        if(phoneNumber==null) {
            return false;
        }
        // The pattern allows one leading plus followed by digits and spaces, so "+" alone or an
        // empty string fails.
        return phoneNumber.matches("^[+]?[ 0-9]+$");
	}
	
	/** 
	 * Static method, that connects to the server and gets general info screen to be displayed, make for example popup messages about updating application.
	 * @return InfoScreen object, if returned value is null it means that there are no notices for displaying.
	 * @throws NetworkErrorException
	 */
	public static InfoScreen getInfoScreen() throws NetworkErrorException {
		URL url;
		try {
			url = new URL(baseUrl+"GetInfoscreen.sms");
		    URLConnection connection = url.openConnection();
		    // Get the response
		    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		    
		    String tmp;
		    
		    //Get type
		    tmp=reader.readLine();
		    // An empty response means there is no notice to show.
		    if(tmp==null) {
		    	return null;
		    }
		    
		    int type;
		    // The type is mapped to 0, 1 or 2. An unknown type is treated as no notice.
		    if(tmp.equals("info")) {
		    	type=0;
		    } else if(tmp.equals("confirm")) {
		    	type=1;
		    } else if(tmp.equals("incompatibility")) {
		    	type=2;
		    } else {
		    	return null;
		    }
		    
		    tmp=reader.readLine();
		    // The second line is the screen id. A missing id also means no notice.
		    if(tmp==null) {
		    	return null;
		    }
		    String id=tmp;
		    
		    String msg="";
		    String line;
		    boolean first=true;
		    // The remaining lines are joined with "\n" and no trailing newline, so a missing body
		    // gives an empty message.
		    while((line=reader.readLine())!=null) {
		    	if(!first) {
		    		msg+="\n";
		    	} else {
		    		first=false;
		    	}
		    	msg+=line;
		    }
                    
                    return new InfoScreen(type,id,msg);
		} catch (IOException e) {
			throw new NetworkErrorException(e.getMessage());
		}
	}
        
        /** 
	 * Method that connects to the server and gets InfoScreen object associated to the user
	 * @return InfoScreen object, if returned value is null it means that there are no notices for displaying.
	 * @throws NetworkErrorException
	 */
	public InfoScreen getUserInfoScreen() throws NetworkErrorException {
		URL url;
		try {
			// The same endpoint as getInfoScreen, with credentials added to get notices for this
			// user. The parsing below is identical.
			url = new URL(baseUrl+"GetInfoscreen.sms?user="+URLEncoder.encode(username,"UTF-8")+"&pass="+URLEncoder.encode(password,"UTF-8"));
		    URLConnection connection = url.openConnection();
		    // Get the response
		    BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		    
		    String tmp;
		    
		    //Get type
		    tmp=reader.readLine();
		    if(tmp==null) {
		    	return null;
		    }
		    
		    int type;
		    if(tmp.equals("info")) {
		    	type=0;
		    } else if(tmp.equals("confirm")) {
		    	type=1;
		    } else if(tmp.equals("incompatibility")) {
		    	type=2;
		    } else {
		    	return null;
		    }
		    
		    tmp=reader.readLine();
		    if(tmp==null) {
		    	return null;
		    }
		    String id=tmp;
		    
		    String msg="";
		    String line;
		    boolean first=true;
		    while((line=reader.readLine())!=null) {
		    	if(!first) {
		    		msg+="\n";
		    	} else {
		    		first=false;
		    	}
		    	msg+=line;
		    }		    
			
                    return new InfoScreen(type,id,msg);
		} catch (IOException e) {
			throw new NetworkErrorException(e.getMessage());
		}
	}
        
        /** 
	 * Method that confirms specifed InfoScreen of current user.
	 * @param screen InfoScreen object that you want to confirm.
	 * @throws NetworkErrorException
	 */
	public void confirmUserInfoscreen(InfoScreen screen) throws NetworkErrorException {
		URL url;
		try {
			url = new URL(baseUrl+"ConfirmInfoscreen.sms?user="+URLEncoder.encode(username,"UTF-8")+"&pass="+URLEncoder.encode(password,"UTF-8")+"&infoscreen="+URLEncoder.encode(screen.getId(),"UTF-8"));
		    URLConnection connection = url.openConnection();
		    // Get the response
		    connection.getInputStream().close();
		    
		} catch (IOException e) {
			throw new NetworkErrorException(e.getMessage());
		}
	}
        
        /**
	 * Sends user Phonebook entries to the server
	 * @param contacts List of PhonebookContact objects that will form user Phonebook
	 * @throws NetworkErrorException Unable to reach SMS pripomienky server.
	 * @throws LoginUnsuccessfulException Username or password is incorrect
	 * @throws UnknownException  UnknownException thrown on not documented responses from server 
	 */
        
        public void importAddressbook(List<PhonebookContact> contacts) throws NetworkErrorException, LoginUnsuccessfulException, UnknownException {
            try {
                DocumentBuilderFactory dbfac = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = dbfac.newDocumentBuilder();
		Document doc = docBuilder.newDocument();
                
		Element root = doc.createElement("addressbook");
		doc.appendChild(root);
                
                Iterator<PhonebookContact> iter=contacts.iterator();
                
                while(iter.hasNext()) {
                    PhonebookContact contact=iter.next();
                    Element child = doc.createElement("contact");
                    // setAttribute escapes attribute values when the document is serialised, so
                    // names containing quotes or ampersands still form valid XML.
                    child.setAttribute("name", contact.getName());
                    child.setAttribute("phonenumber", contact.getPhoneNumber());
                    root.appendChild(child);
                }
                
                TransformerFactory transfac = TransformerFactory.newInstance();
		Transformer trans = transfac.newTransformer();
		trans.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		trans.setOutputProperty(OutputKeys.INDENT, "yes");

		StringWriter sw = new StringWriter();
		StreamResult result = new StreamResult(sw);
		DOMSource source = new DOMSource(doc);
		trans.transform(source, result);
                
                String xmlString = sw.toString();
                
                URL url= new URL(baseUrl+"ImportAddressbook.sms?user="+URLEncoder.encode(username,"UTF-8")+"&pass="+URLEncoder.encode(password,"UTF-8"));
                
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                
                // The writer uses UTF-8, the encoding the XML declaration names.
                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                writer.write(xmlString);
                writer.flush();
                
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String response = reader.readLine();
				writer.close();
				reader.close();
				
				String[] parsed = response.split(":");
				
				// Success requires exactly "00:OK". A reply without a colon makes parsed[1] fail
				// with an index out of range exception, which is not caught here.
				if(!parsed[0].equals("00") || !parsed[1].equals("OK")) {
					if(parsed[0].equals("01")) {
						throw new LoginUnsuccessfulException("Login unsuccessful");
					} else {
						throw new UnknownException("Unknown response from server");
					}
				}
            } catch (DOMException e) {
		throw new UnknownException("DOMException");
            } catch (IOException e) {
		throw new NetworkErrorException(e.getMessage());
            } catch (IllegalArgumentException e) {
		throw new UnknownException("IllegalArgumentException");
            } catch (ParserConfigurationException e) {
		throw new UnknownException("ParserConfigurationException");
            } catch (TransformerException e) {
		throw new UnknownException("TransformerException");
            } catch (TransformerFactoryConfigurationError e) {
		throw new UnknownException("TransformerFactoryConfigurationError");
            }
        }
        
}
