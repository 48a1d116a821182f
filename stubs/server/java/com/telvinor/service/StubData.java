// Stand-in for the app's own XML web service (the real server can't be had here): the data model.
// Reads stubs/server/data.xml with the JDK's DOM parser, indexes it, and holds in memory what the
// requests store: accounts, their addresses and tokens, orders with their payment state, saved
// (recurring) payment methods and voucher use.
package com.telvinor.service;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class StubData {

	/** A customer account; created from data.xml, by createaccount or by a social login. */
	static final class Account {
		/** social: the connected social login (type:token); profile: one that carries this e-mail address, not yet connected. */
		String id, email, password, first, last, social, profile;
		final Set<String> tokens = new HashSet<>();
		final List<Map<String, String>> addresses = new ArrayList<>();
	}

	/** A placed order; state is "placed" (offline payment), "pending", "paid" or "cancelled". */
	static final class Order {
		int id;
		String number, country, client, email, time, payId, state, method, delivery, voucher, recurring;
		Account account;
		Element restaurant;
		Map<String, String> address;
		final List<String[]> items = new ArrayList<>();
		BigDecimal subtotal, discount, voucherAmount, deliveryCosts, transaction;
	}

	final String appScheme;
	final Map<String, Element> countryByCode = new LinkedHashMap<>();
	final Map<String, Element> countryByLocal = new HashMap<>();
	final Map<String, Element> restaurants = new LinkedHashMap<>();
	/** Size id (a product is its own primary size) or choice id to its element. */
	final Map<String, Element> sizes = new HashMap<>(), choices = new HashMap<>();
	/** Restaurant to its country, size or choice to its restaurant. */
	final Map<Element, Element> owner = new HashMap<>();
	final List<Element> kitchens;

	final List<Account> accounts = new ArrayList<>();
	final List<Order> orders = new ArrayList<>();
	/** Saved payment methods per customer key ("a" + account id or "c" + client id). */
	final Map<String, Set<String>> saved = new HashMap<>();
	final Map<String, Integer> voucherUses = new HashMap<>();
	final Map<String, BigDecimal> voucherCredit = new HashMap<>();
	int seq = 100000;

	StubData(File file) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		f.setExpandEntityReferences(false);
		Element root = f.newDocumentBuilder().parse(file).getDocumentElement();
		appScheme = at(root, "appScheme");
		kitchens = kids(root, "kitchen");
		for (Element c : kids(root, "country")) {
			countryByCode.put(at(c, "code"), c);
			countryByLocal.put(at(c, "local").toLowerCase(), c);
			for (Element a : kids(c, "account")) {
				Account acc = new Account();
				acc.id = String.valueOf(++seq);
				acc.email = at(a, "email");
				acc.password = at(a, "password");
				acc.first = at(a, "first");
				acc.last = at(a, "last");
				acc.profile = at(a, "social");
				accounts.add(acc);
				// Saved delivery addresses and saved (recurring) payment methods of the account.
				for (Element ad : kids(a, "address")) {
					Map<String, String> m = new LinkedHashMap<>();
					m.put("id", String.valueOf(++seq));
					for (String k : new String[] {"street", "number", "postcode", "city", "phone"}) {
						m.put(k, at(ad, k));
					}
					acc.addresses.add(m);
				}
				savedMethods("a" + acc.id).addAll(list(a, "saved"));
			}
			for (Element r : kids(c, "restaurant")) {
				restaurants.put(at(r, "id"), r);
				owner.put(r, c);
				NodeList all = r.getElementsByTagName("*");
				for (int i = 0; i < all.getLength(); i++) {
					Element e = (Element) all.item(i);
					if (e.getTagName().equals("product") || e.getTagName().equals("size")) {
						sizes.put(at(e, "id"), e);
						owner.put(e, r);
					} else if (e.getTagName().equals("choice")) {
						choices.put(at(e, "id"), e);
						owner.put(e, r);
					}
				}
			}
			// Orders placed before the service started, by an account or a guest (client id).
			for (Element e : kids(c, "order")) {
				for (int n = Math.max(1, num(e, "count").intValue()); n > 0; n--) {
					Order o = new Order();
					o.id = orders.size() + 1;
					o.number = String.valueOf(38_000_000 + o.id * 7919);
					o.country = at(c, "code");
					o.account = at(e, "account").isEmpty() ? null : account(at(e, "account"));
					o.client = at(e, "client");
					o.email = o.account != null ? o.account.email : at(e, "email");
					o.restaurant = restaurants.get(at(e, "restaurant"));
					o.time = at(e, "time");
					o.state = "placed";
					o.method = "0";
					o.delivery = "0";
					o.recurring = "";
					o.address = new LinkedHashMap<>();
					for (String k : new String[] {"street", "number", "postcode", "city"}) {
						o.address.put(k, at(e, k));
					}
					o.subtotal = BigDecimal.ZERO;
					for (String id : list(e, "items")) {
						o.items.add(new String[] {id});
						o.subtotal = o.subtotal.add(num(sizes.get(id), "price"));
					}
					o.discount = o.voucherAmount = o.transaction = BigDecimal.ZERO;
					o.deliveryCosts = num(e, "costs");
					orders.add(o);
				}
			}
		}
	}

	/** The attribute's value, "" when missing. */
	static String at(Element e, String name) {
		return e == null ? "" : e.getAttribute(name);
	}

	static BigDecimal num(Element e, String name) {
		String v = at(e, name);
		return v.isEmpty() ? BigDecimal.ZERO : new BigDecimal(v);
	}

	static List<Element> kids(Element e, String tag) {
		List<Element> list = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
				list.add((Element) n);
			}
		}
		return list;
	}

	/** Names by language code from the element's name children. */
	static Map<String, String> names(Element e) {
		Map<String, String> m = new LinkedHashMap<>();
		for (Element n : kids(e, "name")) {
			m.put(at(n, "lang"), n.getTextContent());
		}
		return m;
	}

	/** Space- or comma-separated attribute values. */
	static List<String> list(Element e, String name) {
		List<String> l = new ArrayList<>();
		for (String s : at(e, name).split("[ ,]+")) {
			if (!s.isEmpty()) {
				l.add(s);
			}
		}
		return l;
	}

	Account account(String email) {
		for (Account a : accounts) {
			if (a.email.equalsIgnoreCase(email.trim())) {
				return a;
			}
		}
		return null;
	}

	Set<String> savedMethods(String key) {
		Set<String> s = saved.get(key);
		if (s == null) {
			saved.put(key, s = new TreeSet<>());
		}
		return s;
	}
}
