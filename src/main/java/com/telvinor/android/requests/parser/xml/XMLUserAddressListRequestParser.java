/*
 * Parses an XML reply listing a user's saved addresses into a UserAddresListRequestResult, driven
 * through three overridden callbacks for start tags, text and end tags. parseStartTag raises a
 * boolean flag per element and creates the object to be filled: the list at cs, an Address at ad,
 * and a VietnamDeliveryArea at vc and vd. processOkTag routes each piece of text to one setter by
 * testing the open flags in a fixed order. parseEndTag lowers the flag and hands finished objects
 * upward: area into address, address into list, list into result. All of this is field state
 * shared between the callbacks, so they must arrive in document order.
 */
package com.telvinor.android.requests.parser.xml;

import com.telvinor.android.data.Address;
import com.telvinor.android.data.VietnamDeliveryArea;
import com.telvinor.android.requests.parser.RequestParser;
import com.telvinor.android.requests.result.UserAddresListRequestResult;

import java.util.ArrayList;

public class XMLUserAddressListRequestParser extends XMLGenericParser implements RequestParser {

	/**
	 * One flag per recognised element name, true between its start and end tag; processOkTag reads
	 * them to decide where text belongs, so a flag left true would misroute later text.
	 */
	private boolean 	fn 					= false;
	private boolean 	ln 					= false;
	private boolean 	ad 					= false;
	private	boolean		id 					= false;
	private	boolean		st 					= false;
	private	boolean		hn 					= false;
	private	boolean		pc 					= false;
	private	boolean		tn 					= false;
	private	boolean		nr 					= false;
	private	boolean		ei 					= false;
	private boolean		vc					= false;
	private boolean		va					= false;
	private boolean		vd					= false;
	private boolean		vi					= false;
	private boolean 	ward 				= false;
	private boolean		flatnumber			= false;
	private boolean		housename			= false;
	private boolean		entrance			= false;
	private boolean		stock				= false;
	private boolean		door				= false;
	private boolean		accesscode			= false;
	private boolean		intercom			= false;
	private boolean		floor				= false;
	private boolean		residencetype		= false;
	private boolean		apartmentname		= false;
	private boolean		buildingname		= false;
	private boolean		hotelname			= false;
	private boolean		compoundname		= false;
	private boolean		roomnumber			= false;
	private boolean		addressatcompound	= false;
	
	/**
	 * Objects under construction: addressList lives from cs start to cs end, address from ad start
	 * to ad end, and each area from vc or vd start until the matching va or vi end attaches it to
	 * address.
	 */
	private ArrayList<Address> addressList = null;
	private Address address = null;
	private VietnamDeliveryArea vietnamCity = null;
	private VietnamDeliveryArea vietnamDistrict = null;
	public XMLUserAddressListRequestParser(){
		this.requestResult = new UserAddresListRequestResult();
	}
	
	@Override
	protected boolean parseStartTag(String localName)
	{
		// Opening cs sets the inherited ok flag and starts a fresh list; a second cs would replace
		// any list not yet handed to the result.
		if (localName.equals("cs")) 
		{
			ok = true;
			addressList = new ArrayList<Address>();
		}
		else if (localName.equals("fn")) 
		{
			fn = true;
		}
		else if (localName.equals("ln")) 
		{
			ln = true;
		}
		else if (localName.equals("ad")) 
		{
			// A new Address per ad element, so each ad in the reply becomes one list entry.
			ad = true;
			address = new Address();
		}
		else if (localName.equals("id")) 
		{
			id = true;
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
		else if (localName.equals("vc")){
			vc = true;
			// The city area is created at vc but only attached at the va end tag, so vc must come
			// before va inside the same ad.
			vietnamCity = new VietnamDeliveryArea();
		}else if (localName.equals("va")){
			va = true;
		}else if (localName.equals("vd")){
			vd = true;
			vietnamDistrict = new VietnamDeliveryArea();
		}else if (localName.equals("vi")){
			vi = true;
		}
		else{
			// Unknown element: returning false leaves every flag untouched and reports the tag as
			// not handled.
			return false;
		}
		return true;
	}

	@Override
	protected boolean parseEndTag(String localName)
	{
		if (localName.equals("cs")) 
		{
			((UserAddresListRequestResult)requestResult).setAddressList(this.addressList);
			// The finished list was just handed to the result; dropping the reference and lowering
			// ok ends the cs section.
			addressList = null;
			ok = false;
		}
		else if (localName.equals("fn")) 
		{
			fn = false;
		}
		else if (localName.equals("ln")) 
		{
			ln = false;
		}
		else if (localName.equals("ad")) 
		{
			ad = false;
			// Adds the address on its end tag, so an ad with no children still yields an empty
			// Address in the list; this relies on cs having opened first, since addressList is
			// only created there.
			addressList.add(address);
			address=null;
		}
		else if (localName.equals("id")) 
		{
			id = false;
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
		else if (localName.equals("vc")){
			vc = false;
		}
		else if(localName.equals("va")){
			// Attaching on va end rather than vc end lets the area carry both the name from vc
			// text and the id from va text, e.g. vc text Hanoi then va text 7 gives an area named
			// Hanoi with id 7; an open ad is needed because address is dereferenced.
			address.setVietnamCity(vietnamCity);
			vietnamCity = null;
			va = false;
		}
		else if (localName.equals("vd")){
			vd = false;
		}
		else if(localName.equals("vi")){
			// Same pairing for the district: the vd text names it, the vi text gives its id, and
			// the vi end attaches it to the open address.
			address.setVietnamDistrict(vietnamDistrict);
			vietnamDistrict = null;
			vi = false;
		} 
		else{
			return false;
		}
		return true;
	}
	
	@Override
	protected boolean processOkTag(String chars)
	{
		// The first true flag wins: fn and ln are tested before ad, and inside ad the field flags
		// are tested before ei, so each call sends text to at most one setter.
		if (fn){
			((UserAddresListRequestResult)requestResult).setFirstName(chars);
		}else if (ln){
			((UserAddresListRequestResult)requestResult).setLastName(chars);
		}else if (ad){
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
				// Extra-detail elements are only stored while ei is open; a flatnumber outside ei
				// reaches no setter and the method still returns true.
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
		else{
			// False when the text lies outside fn, ln and ad, for example directly under cs.
			return false;
		}
		return true;
	}

}
