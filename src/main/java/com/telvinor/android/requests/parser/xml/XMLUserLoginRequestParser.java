/*
 * Parses an XML login reply into a UserLoginRequestResult: a ua element builds a UserInfo with
 * token, names, email and social-login data plus a nested cs list of Address objects, and an ok
 * element carries orders to import. parseStartTag raises per-element flags and creates objects,
 * processOkTag writes text into whichever object the open flags select, and parseEndTag lowers
 * flags and links finished objects upward: area to address, address to list, list to user, user to
 * result. All of this state sits in fields shared by the three callbacks, so they must be driven
 * in document order, one reply at a time.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.data.Address;
import com.telvinor.android.data.UserInfo;
import com.telvinor.android.data.VietnamDeliveryArea;
import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.UserLoginRequestResult;

import java.util.ArrayList;

public class XMLUserLoginRequestParser extends XMLGenericParser implements RequestParser{

	public static final String CREDENTIALS_ERROR = "5101";
	public static final String TOKEN_INVALID = "5102";
	public static final String TOKEN_EXPIRED = "5103";
	
	/**
	 * Social login outcome codes; processOkTag stores the integer from the sid text as-is, without
	 * checking it against these values.
	 */
	public static final int SOCIAL_UNSUPPORTED_TYPE							= 0; //provider not supported
	public static final int SOCIAL_COMMUNICATION_3RDPARTY_ERROR				= 2; //communication error
	
	public static final int SOCIAL_TOKEN_INVALID 							= 1; //invalid token
	public static final int SOCIAL_TOKEN_EXPIRED 							= 3; //token expired
	
	public static final int SOCIAL_MISSING_INFO 							= 4; //missing infos needed to use "registration"
	
	public static final int SOCIAL_LOGIN_SUCCES_EXISTING_CONNECTION  		= 5; 
	
	public static final int SOCIAL_CREATED_CONNECTION 						= 6;
	public static final int SOCIAL_FAILED_CREATING_CONNECTION 				= 7;
	
	public static final int SOCIAL_FAILED_LOGIN_EXISTING_CONNECTION 		= 8;
	
	public static final int SOCIAL_NO_CONNECTION_TAKEAWAYACCOUNT_FOUND		= 9;
	
	public static final int SOCIAL_CREATED_TAKEAWAY_ACCOUNT					= 10;
	public static final int SOCIAL_FAILED_CREATING_TAKEAWAY_ACCOUNT			= 11;
	

	/**
	 * Flags are true between an element's start and end tag; id serves both the user and each
	 * address, and processOkTag tells them apart with cs.
	 */
	private boolean	ua 					= false;
	private boolean	tk 					= false;
	private boolean	id 					= false;
	private boolean	fn 					= false;
	private boolean	ln 					= false;
	private boolean	em 					= false;
	private boolean	oo 					= false;
	private boolean	sm 					= false;
	private boolean	sid 				= false;
	private boolean	un 					= false;
	private boolean	cs 					= false;
	private boolean	ad 					= false;
	private boolean	st 					= false;
	private boolean	hn 					= false;
	private boolean	pc 					= false;
	private boolean	tn 					= false;
	private boolean	nr 					= false;
	private boolean ei 					= false;
	private boolean vc					= false;
	private boolean va					= false;
	private boolean vd					= false;
	private boolean vi					= false;
	private boolean flatnumber			= false;
	private boolean housename			= false;
	private boolean entrance			= false;
	private boolean stock				= false;
	private boolean door				= false;
	private boolean accesscode			= false;
	private boolean intercom			= false;
	private boolean floor				= false;
	private boolean residencetype		= false;
	private boolean apartmentname		= false;
	private boolean buildingname		= false;
	private boolean hotelname			= false;
	private boolean compoundname		= false;
	private boolean roomnumber			= false;
	private boolean addressatcompound	= false;
	private boolean ward 				= false;
	/**
	 * importOk marks the ok element, whose text is taken as orders to import only when ua is not
	 * open, because processOkTag tests ua first.
	 */
	private boolean importOk 			= false;
	private boolean mig					= false;
	
	private UserInfo userAccount			= null;
	private ArrayList<Address> addressList 	= null;
	private Address address 				= null;
	private VietnamDeliveryArea vietnamCity = null;
	private VietnamDeliveryArea vietnamDistrict = null;
	public XMLUserLoginRequestParser(){
		this.requestResult = new UserLoginRequestResult();
	}
	@Override
	protected boolean parseStartTag(String localName)
	{
		if (localName.equals("ua")) 
		{
			ok = true;
			ua = true;
			// ua both raises ok and starts the UserInfo that every user-level setter writes into.
			userAccount = new UserInfo();
		}
		else if (localName.equals("tk")) 
		{
			tk = true;
		}
		else if (localName.equals("id")) 
		{
			id = true;
		}
		else if (localName.equals("ln")) 
		{
			ln = true;
		}
		else if (localName.equals("fn")) 
		{
			fn = true;
		}
		else if (localName.equals("em")) 
		{
			em = true;
		}
		else if (localName.equals("oo")) 
		{
			oo = true;
		}
		else if (localName.equals("sm")) 
		{
			sm = true;
		}
		else if (localName.equals("sid")) 
		{
			sid = true;
			((UserLoginRequestResult)requestResult).setIsSocialLogin(true);
		}
		else if (localName.equals("un")) 
		{
			un = true;
		}
		else if (localName.equals("cs")) 
		{
			cs = true;
			// The address list belongs to the user account, not the result; it is attached to
			// userAccount at cs end.
			addressList = new ArrayList<Address>();
		}
		else if (localName.equals("ad")) 
		{
			ad = true;
			address = new Address();
		}
		else if (localName.equals("st")) 
		{
			st = true;
		}
		else if (localName.equals("hn")) 
		{
			hn = true;
		}
		else if (localName.equals("pc")) 
		{
			pc = true;
		}
		else if (localName.equals("tn")) 
		{
			tn = true;
		}
		else if (localName.equals("nr")) 
		{
			nr = true;
		}
		else if (localName.equals("ei")) 
		{
			ei = true;
		}
		else if (localName.equals("flatnumber")) 
		{
			flatnumber = true;
		}
		else if (localName.equals("housename")) 
		{
			housename = true;
		}
		else if (localName.equals("entrance")) 
		{
			entrance = true;
		}
		else if (localName.equals("stock")) 
		{
			stock = true;
		}
		else if (localName.equals("door")) 
		{
			door = true;
		}
		else if (localName.equals("accesscode")) 
		{
			accesscode = true;
		}
		else if (localName.equals("intercom")) 
		{
			intercom = true;
		}
		else if (localName.equals("floor")) 
		{
			floor = true;
		}
		else if (localName.equals("residenttype")) 
		{
			residencetype = true;
		}
		else if (localName.equals("residencetype")) 
		{
			residencetype = true;
		}
		else if (localName.equals("apartmentname")) 
		{
			apartmentname = true;
		}
		else if (localName.equals("buildingname")) 
		{
			buildingname = true;
		}
		else if (localName.equals("hotelname")) 
		{
			hotelname = true;
		}
		else if (localName.equals("compoundname")) 
		{
			compoundname = true;
		}
		else if (localName.equals("roomnumber")) 
		{
			roomnumber = true;
		}
		else if (localName.equals("addressatcompound")) 
		{
			addressatcompound = true;
		}
		else if (localName.equals("ward")) 
		{
			ward = true;
		}
		else if (localName.equals("ok")) 
		{
			// ok also raises the inherited ok flag for the import section; its end tag lowers both
			// again.
			ok = true;
			importOk = true;
		}
		else if (localName.equals("vc")){
			vc = true;
			vietnamCity = new VietnamDeliveryArea();
		}else if (localName.equals("va")){
			va = true;
		}else if (localName.equals("vd")){
			vd = true;
			vietnamDistrict = new VietnamDeliveryArea();
		}else if (localName.equals("vi")){
			vi = true;
		}else if (localName.equals("mig")){
			mig = true;
		}
		else{
			return false;
		}
		return true;
	}

	@Override
	protected boolean parseEndTag(String localName)
	{
		if (localName.equals("ua")) 
		{
			((UserLoginRequestResult)requestResult).setUserAccount(userAccount);
			// The finished account was just handed to the result; any cs inside it has already
			// ended and attached its addresses.
			userAccount = null;
			ok = false;
			ua = false;
		}
		else if (localName.equals("tk")) 
		{
			tk = false;
		}
		else if (localName.equals("id")) 
		{
			id = false;
		}
		else if (localName.equals("ln")) 
		{
			ln = false;
		}
		else if (localName.equals("fn")) 
		{
			fn = false;
		}
		else if (localName.equals("em")) 
		{
			em = false;
		}
		else if (localName.equals("oo")) 
		{
			oo = false;
		}
		else if (localName.equals("sm")) 
		{
			sm = false;
		}
		else if (localName.equals("sid")) 
		{
			sid = false;
		}
		else if (localName.equals("un")) 
		{
			un = false;
		}
		else if (localName.equals("cs")) 
		{
			// cs end needs an open ua, since userAccount is only created at ua start and cleared
			// at ua end.
			userAccount.setAddresses(addressList);
			addressList = null;
			cs = false;
		}
		else if (localName.equals("ad")) 
		{
			ad = false;
			addressList.add(address);
			address = null;
		}
		else if (localName.equals("st")) 
		{
			st = false;
		}
		else if (localName.equals("hn")) 
		{
			hn = false;
		}
		else if (localName.equals("pc")) 
		{
			pc = false;
		}
		else if (localName.equals("tn")) 
		{
			tn = false;
		}
		else if (localName.equals("nr")) 
		{
			nr = false;
		}
		else if (localName.equals("ei")) 
		{
			ei = false;
		}
		else if (localName.equals("flatnumber")) 
		{
			flatnumber = false;
		}
		else if (localName.equals("housename")) 
		{
			housename = false;
		}
		else if (localName.equals("entrance")) 
		{
			entrance = false;
		}
		else if (localName.equals("stock")) 
		{
			stock = false;
		}
		else if (localName.equals("door")) 
		{
			door = false;
		}
		else if (localName.equals("accesscode")) 
		{
			accesscode = false;
		}
		else if (localName.equals("intercom")) 
		{
			intercom = false;
		}
		else if (localName.equals("floor")) 
		{
			floor = false;
		}
		else if (localName.equals("residenttype")) 
		{
			residencetype = false;
		}
		else if (localName.equals("residencetype")) 
		{
			residencetype = false;
		}
		else if (localName.equals("apartmentname")) 
		{
			apartmentname = false;
		}
		else if (localName.equals("buildingname")) 
		{
			buildingname = false;
		}
		else if (localName.equals("hotelname")) 
		{
			hotelname = false;
		}
		else if (localName.equals("compoundname")) 
		{
			compoundname = false;
		}
		else if (localName.equals("roomnumber")) 
		{
			roomnumber = false;
		}
		else if (localName.equals("addressatcompound")) 
		{
			addressatcompound = false;
		}
		else if (localName.equals("ward")) 
		{
			ward = false;
		}
		else if (localName.equals("ok")) 
		{
			importOk = false;
			ok = false;
		}
		else if (localName.equals("vc")){
			vc = false;
		}else if(localName.equals("va")){
			// Attaches the city when va closes, so the area holds both the vc name and the va id;
			// this needs an open ad and a preceding vc, because address and vietnamCity are
			// dereferenced.
			address.setVietnamCity(vietnamCity);
			vietnamCity = null;
			va = false;
		}else if (localName.equals("vd")){
			vd = false;
		}else if(localName.equals("vi")){
			address.setVietnamDistrict(vietnamDistrict);
			vietnamDistrict = null;
			vi = false;
		} else if(localName.equals("mig")){
			mig = false;
		} else{
			return false;
		}
		return true;
	}

	@Override
	protected boolean processOkTag(String chars)
	{
		if (ua){
			// id appears both as the user id and inside each address; the !cs test keeps address
			// ids off the user, and inside cs the id falls through to the address branch below.
			if ( id && !cs ){
				userAccount.setId(chars);
			}else if (tk){
				userAccount.setToken(chars);
			}
			else if (ln){
				userAccount.setLastName(chars);
			}
			else if (fn){
				userAccount.setFirstName(chars);
			}
			else if (em){
				userAccount.setEmail(chars);
			}
			else if (oo){
				userAccount.setOldOrders(chars);
			}
			else if (sm){
				// Text under sm is split by the inner flag: inside sid it is parsed with
				// Integer.valueOf, which throws NumberFormatException on non-numeric text, and
				// inside un it becomes both user name and email; text directly under sm reaches
				// neither and still returns true.
				if (sid){
					((UserLoginRequestResult)requestResult).setSocialResult(Integer.valueOf(chars));
				}else if(un){
					userAccount.setUserName(chars);
					// Both em and un call setEmail, so whichever text comes later in the reply
					// wins.
					userAccount.setEmail(chars); //for now, we consider this WILL be an email
				}
			}
			else if (mig){
				// Only the exact text "1" counts as migrated; "true", "01" or surrounding
				// whitespace all give false.
				userAccount.setMigrated(chars.equals("1") ? true : false);
			}else if (cs){
				// Address routing inside cs: vc and vd texts name the areas, va and vi texts give
				// their ids, and extra details are stored only while ei is open.
				if (ad){
					if (id){
						address.setId(chars);
					}
					else if (st){
						address.setStreet(chars);
					}
					else if (hn){
						address.setHouseNumber(chars);
					}
					else if (pc){
						address.setPostcode(chars);
					}
					else if (tn){
						address.setCity(chars);
					}
					else if (nr){
						address.setPhonenumber(chars);
					}
					else if (vc){
						vietnamCity.setNodeName(chars);
					}else if (va){
						vietnamCity.setNodeId(chars);
					}else if (vd){
						vietnamDistrict.setNodeName(chars);
					}else if (vi){
						vietnamDistrict.setNodeId(chars);
					}else if (ei)
					{
						if (flatnumber){
							address.setFlatNumber(chars);
						}
						else if (housename){
							address.setHouseName(chars);
						}
						else if (entrance){
							address.setEntrance(chars);
						}
						else if (stock){
							address.setStock(chars);
						}
						else if (door){
							address.setDoor(chars);
						}
						else if (accesscode){
							address.setAccessCode(chars);
						}
						else if (intercom){
							address.setIntercom(chars);
						}
						else if (floor){
							address.setFloor(chars);
						}
						else if (residencetype){
							address.setResidence(chars);
						}
						else if (apartmentname){
							address.setApartmentName(chars);
						}
						else if (buildingname){
							address.setBuildingName(chars);
						}
						else if (hotelname){
							address.setHotelName(chars);
						}
						else if (compoundname){
							address.setCompoundName(chars);
						}
						else if (roomnumber){
							address.setRoomNumber(chars);
						}
						else if (addressatcompound){
							address.setCompoundAddress(chars);
						}
						else if (ward){
							address.setWard(chars);
						}
					}
				}
			}else{
				// Inside ua but under no recognised branch, so false reports the text as
				// unhandled.
				return false;
			}
		}else if (importOk){
			// In the ok section only text under id is kept and set as orders to import; other text
			// returns false, while text outside both ua and ok reaches no setter yet returns true.
			if ( !id ){
				return false;
			}
			((UserLoginRequestResult)requestResult).setOrdersToImport(chars);
		}
		return true;
	}
}
