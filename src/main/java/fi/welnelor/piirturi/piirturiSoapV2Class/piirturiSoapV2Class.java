/*
 * Sends each web-service operation as a SOAP 1.1 POST and returns the text of the operation's
 * result element as a String. Every public method only turns its parameters into alternating
 * name/value arguments for call. call writes the envelope, posts it to the address in the static
 * URL, reads the whole reply and picks out the element named after the method plus "Result". URL
 * is read on every call, so changing it redirects later calls of every instance; instances hold no
 * state of their own. Exceptions and non-200 replies both come back as "", so callers must treat
 * "" as failure.
 */
package fi.welnelor.piirturi.piirturiSoapV2Class;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/**
 * Client of the piirturi web service: SOAP 1.1 over HTTP. Every call returns the text of its
 * result element, or "" on any failure; it never returns null and never throws.
 */
public class piirturiSoapV2Class {
	/**
	 * The one setting that points at the web service.
	 */
	public static String URL = System.getProperty("piirturi.ws.url",
			"http://localhost:8090/piirturiSoapV2");

	/**
	 * Default namespace of the method element and prefix of the SOAPAction header: for login the
	 * header is this namespace followed directly by login, in double quotes.
	 */
	private static final String NAMESPACE = "http://tempuri.org/";

	public piirturiSoapV2Class() {
	}

	public String login(String email, String password) {
		return call("login", "email", email, "password", password);
	}

	public String register(String email, String password) {
		return call("register", "email", email, "password", password);
	}

	/**
	 * The four values travel as four child elements in this order; a null one is sent as an empty
	 * element rather than left out.
	 */
	public String loginFacebookV2(String facebookId, String firstName,
			String lastName, String email) {
		return call("loginFacebookV2", "facebookId", facebookId, "firstName",
				firstName, "lastName", lastName, "email", email);
	}

	/**
	 * Each float is written through String.valueOf, so 12.5f travels as "12.5" and 0.43f as
	 * "0.43". The order of the pairs is the order of the child elements in the body.
	 */
	public String driveAdd(String sessionHash, String departuredDate,
			float departuredLatitude, float departuredLongitude,
			String departuredAddress, String arrivalDate,
			float arrivalLatitude, float arrivalLongitude,
			String arrivalAddress, float totalLength, float payment,
			String information, String category, String purpose,
			float odometerStart, float odometerEnd, String locations,
			String stops) {
		return call("driveAdd", "sessionHash", sessionHash, "departuredDate",
				departuredDate, "departuredLatitude", departuredLatitude,
				"departuredLongitude", departuredLongitude,
				"departuredAddress", departuredAddress, "arrivalDate",
				arrivalDate, "arrivalLatitude", arrivalLatitude,
				"arrivalLongitude", arrivalLongitude, "arrivalAddress",
				arrivalAddress, "totalLength", totalLength, "payment",
				payment, "information", information, "category", category,
				"purpose", purpose, "odometerStart", odometerStart,
				"odometerEnd", odometerEnd, "locations", locations, "stops",
				stops);
	}

	/**
	 * Sends the same pairs as driveAdd with hashID inserted after sessionHash, followed by the two
	 * update values at the end.
	 */
	public String driveUpdate(String sessionHash, String hashID,
			String departuredDate, float departuredLatitude,
			float departuredLongitude, String departuredAddress,
			String arrivalDate, float arrivalLatitude, float arrivalLongitude,
			String arrivalAddress, float totalLength, float payment,
			String information, String category, String purpose,
			float odometerStart, float odometerEnd, String locations,
			String stops, String updateLocations, String updateStops) {
		return call("driveUpdate", "sessionHash", sessionHash, "hashID",
				hashID, "departuredDate", departuredDate,
				"departuredLatitude", departuredLatitude,
				"departuredLongitude", departuredLongitude,
				"departuredAddress", departuredAddress, "arrivalDate",
				arrivalDate, "arrivalLatitude", arrivalLatitude,
				"arrivalLongitude", arrivalLongitude, "arrivalAddress",
				arrivalAddress, "totalLength", totalLength, "payment",
				payment, "information", information, "category", category,
				"purpose", purpose, "odometerStart", odometerStart,
				"odometerEnd", odometerEnd, "locations", locations, "stops",
				stops, "updateLocations", updateLocations, "updateStops",
				updateStops);
	}

	public String driveDelete(String sessionHash, String hashID) {
		return call("driveDelete", "sessionHash", sessionHash, "hashID", hashID);
	}

	/**
	 * The int parameters are written as plain decimal text, for example category 2 as "2".
	 */
	public String fillupAdd(String sessionHash, String date, float cost,
			String information, int category, int distanceDriven,
			String receipt) {
		return call("fillupAdd", "sessionHash", sessionHash, "date", date,
				"cost", cost, "information", information, "category",
				category, "distanceDriven", distanceDriven, "receipt", receipt);
	}

	public String fillupUpdate(String sessionHash, String hashID, String date,
			float cost, String information, int category, int distanceDriven,
			String receipt) {
		return call("fillupUpdate", "sessionHash", sessionHash, "hashID",
				hashID, "date", date, "cost", cost, "information",
				information, "category", category, "distanceDriven",
				distanceDriven, "receipt", receipt);
	}

	public String fillupDelete(String sessionHash, String hashID) {
		return call("fillupDelete", "sessionHash", sessionHash, "hashID", hashID);
	}

	/**
	 * timeZone goes out as its int text, for example -5 as "-5".
	 */
	public String checkUpdatesWithTimeZone(String sessionHash, String lastSync,
			int timeZone) {
		return call("checkUpdatesWithTimeZone", "sessionHash", sessionHash,
				"lastSync", lastSync, "timeZone", timeZone);
	}

	public String getReports(String sessionHash) {
		return call("getReports", "sessionHash", sessionHash);
	}

	public String getReportPdf(String sessionHash, String reportId) {
		return call("getReportPdf", "sessionHash", sessionHash, "reportId",
				reportId);
	}

	/**
	 * Posts the envelope of method with the given name/value pairs and returns the text of its
	 * <methodResult> element; "" on any failure.
	 */
	private String call(String method, Object... namesAndValues) {
		try {
			// The method element declares the default namespace, so the parameter elements
			// appended inside it belong to that namespace too.
			StringBuilder xml = new StringBuilder(
					"<?xml version=\"1.0\" encoding=\"utf-8\"?>"
							+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
							+ "<soap:Body><" + method + " xmlns=\"" + NAMESPACE + "\">");
			// Even indexes hold element names and odd indexes hold values. An odd-length array
			// reads past its end, throws, and ends in the catch that returns "".
			for (int i = 0; i < namesAndValues.length; i += 2) {
				Object value = namesAndValues[i + 1];
				// Names are written as given, and only values are escaped. A null value gives an
				// empty element, such as <email></email>. "&" is replaced first so the entities
				// added later are not escaped again: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
				// "\r" is sent as a character reference because an XML parser turns a literal
				// carriage return into a line feed.
				xml.append('<').append(namesAndValues[i]).append('>')
						.append(value == null ? "" : String.valueOf(value)
								.replace("&", "&amp;").replace("<", "&lt;")
								.replace(">", "&gt;").replace("\r", "&#13;"))
						.append("</").append(namesAndValues[i]).append('>');
			}
			xml.append("</" + method + "></soap:Body></soap:Envelope>");

			// A new connection is opened per call, so nothing is shared between calls but the URL
			// string.
			HttpURLConnection connection = (HttpURLConnection) new URL(URL)
					.openConnection();
			// The call waits up to 15 s to connect and 60 s for each read. Running out of either
			// throws, and the method returns "".
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(60000);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// SOAP 1.1 takes the action as a quoted string, here the namespace plus the method
			// name.
			connection.setRequestProperty("SOAPAction", "\"" + NAMESPACE + method + "\"");
			OutputStream os = connection.getOutputStream();
			// The bytes are UTF-8 to match both the XML declaration and the Content-Type charset.
			os.write(xml.toString().getBytes("UTF-8"));
			os.close();
			// Any status other than 200 returns "" without reading the body, including the 500
			// status that SOAP 1.1 uses for faults.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				return "";
			}
			InputStream is = connection.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int bytesRead;
			// The whole reply is buffered in memory so that the stream and connection are closed
			// before parsing starts.
			while ((bytesRead = is.read(buffer)) != -1) {
				bos.write(buffer, 0, bytesRead);
			}
			is.close();
			connection.disconnect();

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for getElementsByTagNameNS. With "*" it matches the
			// local name in any namespace.
			factory.setNamespaceAware(true);
			// For method login this finds every loginResult element in document order. Only the
			// first is used.
			NodeList results = factory.newDocumentBuilder()
					.parse(new ByteArrayInputStream(bos.toByteArray()))
					.getElementsByTagNameNS("*", method + "Result");
			if (results.getLength() == 0) {
				return "";
			}
			// getTextContent joins all descendant text, so an element with no content gives "".
			String text = results.item(0).getTextContent();
			return text == null ? "" : text;
		} catch (Exception e) {
			return "";
		}
	}
}
