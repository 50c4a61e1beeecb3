package com.lanribex.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Base64;
import android.util.Patterns;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.message.BasicHttpResponse;

public class Utilities {

	/**
	 * Reads the content of a BasicHttpResponse from the InputStream with a BufferedReader, then it returns the response as a String
	 * @param response BasicHttpResponse that the method should read
	 * @return Content of the BasicHttpResponse as a String (empty String if an Exception occurs)
	 */
	public static String readHttpResponse(BasicHttpResponse response) {
		try {
			InputStream content = response.getEntity().getContent();
			// Decoding as ISO-8859-1 maps every byte to exactly one char, so no byte sequence can
			// make decoding fail; multi-byte UTF-8 text comes out as several chars. The 8-char
			// buffer size only affects speed.
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(content, "iso-8859-1"), 8);
			String line = "";

			// Read response line by line
			StringBuilder builder = new StringBuilder();

			try {
				while ((line = bufferedReader.readLine()) != null) {
					// readLine drops the line terminator, so each line gets "\n" back; CRLF becomes LF
					// and a non-empty result always ends in "\n".
					builder.append(line + "\n");
				}
			} finally {
				// Close the stream
				content.close();
			}

			// Return response as String
			return builder.toString().replace("&quot;", "\"");
		} catch (IllegalStateException e) {
			// Print stack trace for debugging
			e.printStackTrace();
		} catch (IOException e) {
			// Print stack trace for debugging
			e.printStackTrace();
		}

		// Return empty String in case something goes wrong
		return "";
	}
	
	/**
	 * Reads the content of a BasicHttpResponse from the InputStream with a BufferedInputStream, then it returns the response as a String
	 * @param response BasicHttpResponse that the method should read
	 * @return Content of the BasicHttpResponse as a String
	 */
	public static String readHttpResponseBytewise(BasicHttpResponse response) {
		StringBuilder sb = new StringBuilder();
		BufferedInputStream buffer = null;
		try {
			buffer = new BufferedInputStream(response.getEntity().getContent());
		} catch (IllegalStateException e) {
			// Print stack trace for debugging
			e.printStackTrace();
			return "";
		} catch (IOException e) {
			// Print stack trace for debugging
			e.printStackTrace();
			return "";
		}

		// Reads up to 40000 bytes per call; all bytes are collected and decoded together with the
		// platform default charset.
		byte[] b = new byte[40000];
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			int rSize = 0;
			while ((rSize = buffer.read(b)) != -1) {
				bytes.write(b, 0, rSize);
			}
		} catch (IOException e) {
			// Print stack trace for debugging
			e.printStackTrace();
		}
		sb.append(bytes.toString());

		try {
			buffer.close();
		} catch (IOException e) {
			// Print stack trace for debugging
			e.printStackTrace();
		}

		// Only the &quot; entity is decoded; other entities stay as they are.
		return sb.toString().replace("&quot;", "\"");
	}
	
	/**
	 * Returns a MD5 hash of a String
	 * @param s String that should be hashed
	 * @return MD5 hashed String (empty String if an Exception occurs)
	 */
	public static String MD5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so the hash of non-ASCII text depends
			// on it.
			digest.update(s.getBytes());
			byte[] messageDigest = digest.digest();

			// Create MD5 Hash
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking turns the signed byte into 0..255, e.g. -1 becomes 255 and prints "ff"
				// instead of "ffffffff".
				int b = messageDigest[i] & 0xFF;
				String append = Integer.toHexString(b);

				// Prepend a 0 if string length == 1
				while (append.length() < 2) {
					append = "0" + append;
				}

				hexString.append(append);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			// Print stack trace for debugging
			e.printStackTrace();
		}

		// Return empty String in case something goes wrong
		return "";
	}
	
	/**
	 * Converts a byte array into a hexadecimal String
	 * @param byteData byte array that shall be converted
	 * @return Byte array as hexadecimal String
	 */
	private static String convertToHex(byte[] byteData) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			// The byte is sign-extended before >>>, so the mask is needed: 0xAB (-85) gives 10
			// here, then 11 for the low nibble, printed as "ab".
			int i2 = (byteData[i] >>> 4) & 0xf;
			int i1 = 0;
			// Runs exactly twice per byte, high nibble first and then low nibble, so each byte
			// yields two lowercase hex digits.
			do {
				if ((i2 >= 0) && (i2 <= 9)) {
					// 48 is '0' and 97 is 'a' in ASCII.
					sb.append((char) (48 + i2));
				} else {
					sb.append((char) (97 + (i2 - 10)));
				}
				i2 = byteData[i] & 0xf;
			} while (i1++ < 1);
		}

		return sb.toString();
	}

	/**
	 * Return a SHA1 hash of a String
	 * @param text Text that shall be hashed
	 * @return SHA1 hash of the input String as hexadecimal String
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md;
		md = MessageDigest.getInstance("SHA-1");
		byte[] sha1hash;
		// Passing text.length() as the byte count lines up because ISO-8859-1 encodes one byte per
		// char. The result is 40 hex characters.
		md.update(text.getBytes("iso-8859-1"), 0, text.length());
		sha1hash = md.digest();
		return convertToHex(sha1hash);
	}

	/**
	 * Returns the input String with capitalized first letter and all other characters in lower case letters 
	 * @param input String that shall be capitalized
	 * @return Input String with capitalized first letter and all other characters in lower case letters
	 */
	public static String capitalizeFirstCharacter(String input) {
		// Input must be non-empty, because substring(0, 1) throws on "". Both case changes use the
		// device locale.
		return input.substring(0, 1).toUpperCase(Locale.getDefault()) + input.substring(1).toLowerCase(Locale.getDefault());
	}

	/**
	 * Checks if the entered String is a valid E-Mail address
	 */
	public static boolean checkEmailAddress(String emailAddress) {
		return Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches();
	}

	/**
	 * Takes the read String from the Json file and replaces newlines with <br />
	 * 
	 * @param context
	 * @param value
	 *            String from Json file
	 * @return Converted String (empty String if no conversion is possible)
	 */
	public static String checkJsonStringValue(Context context, String value) {
		return checkJsonStringValue(context, value, "");
	}	
	
	/**
	 * Takes the read String from the Json file and replaces newlines with <br />
	 * 
	 * @param context
	 * @param value
	 *            String from Json file
	 * @param returnValue
	 *            Value that shall be returned if no conversion is possible 
	 * @return Converted String (returnValue if no conversion is possible)
	 */
	public static String checkJsonStringValue(Context context, String value, String returnValue) {
		// The literal "null" is treated as missing, the same as "". Newlines become <br /> first
		// because fromHtml treats raw newlines as spaces and turns <br /> back into "\n"; entities
		// are decoded and tags dropped.
		if (value.equals("") || value.equals("null")) {
			return returnValue;
		} else {
			return Html.fromHtml(value.replace("\n", "<br />")).toString();
		}
	}

	/**
	 * Checks if the read String from the Json file is numeric and converts it to an int value -1 means something when wrong
	 * 
	 * @param value
	 *            The String from the Json file
	 * @return The value as an int or -1 in case something went wrong
	 */
	public static int checkJsonIntValue(Context context, String value) {
		return checkJsonIntValue(context, value, -1);
	}

	/**
	 * Checks if the read String from the Json file is numeric and converts it to an int value
	 * 
	 * @param value
	 *            The String from the Json file
	 * @param nullValue
	 *            Value that should be returned when something goes wrong
	 * @return The value as an int or nullValue in case something went wrong
	 */
	public static int checkJsonIntValue(Context context, String value, int nullValue) {
		// isNumeric rejects signs, so a negative value such as "-5" returns nullValue.
		if (value.equals("") || value.equals("null") || !isNumeric(value)) {
			return nullValue;
		} else {
			try {
				return Integer.valueOf(value);
			} catch (NumberFormatException e) {
				return nullValue;
			}
		}
	}

	/**
	 * Checks if the read String from the Json file is numeric and converts it to a double value -1 means something when wrong
	 * 
	 * @param value
	 *            The String from the Json file
	 * @return The value as a double or -1 in case something went wrong
	 */
	public static double checkJsonDoubleValue(Context context, String value) {
		return checkJsonDoubleValue(context, value, -1);
	}

	/**
	 * Checks if the read String from the Json file is numeric and converts it to a double value
	 * 
	 * @param value
	 *            The String from the Json file
	 * @param nullValue
	 *            Value that should be returned when something goes wrong
	 * @return The value as a double or nullValue in case something went wrong
	 */
	public static double checkJsonDoubleValue(Context context, String value, double nullValue) {
		// Negative numbers and exponent notation also return nullValue here.
		if (value.equals("") || value.equals("null") || !isNumeric(value)) {
			return nullValue;
		} else {
			return Double.valueOf(value);
		}
	}

	/**
	 * Checks, if a string is numeric
	 * 
	 * @param str
	 *            String that should be checked
	 * @return true if the String str is numeric, false if not
	 */
	public static boolean isNumeric(String str) {
		// Accepts unsigned digits with at most one dot, e.g. "12", "12.5" or ".5"; signs,
		// exponents and comma separators fail.
		return Pattern.compile("([0-9]*)(\\.[0-9]*)?").matcher(str).matches();
	}

	/**
	 * Checks if the read String from the Json file is numeric and converts it to a double value -1000 means something went wrong
	 * 
	 * @param value
	 *            The String from the Json file
	 * @return The value as a double or -1000 in case something went wrong
	 */
	public static double checkJsonGpsValue(Context context, String value) {
		// -1000 lies outside every latitude and longitude range, so it cannot be mistaken for a
		// coordinate.
		double returnValue = -1000.0;
		// Accepts a comma as decimal separator, e.g. "48,5" parses as 48.5; unlike isNumeric,
		// signs are allowed here.
		value = value.replace(',', '.');
		if (!value.equals("") && !value.equals("null")) {
			try {
				returnValue = Double.valueOf(value);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

		}
		return returnValue;
	}

	/**
	 * Checks if the login key is valid
	 * 
	 * @param loginKey
	 *            String that should be checked
	 * @return true if the pattern of the loginKey is the pattern of a loginKey, false if not
	 */
	public static boolean checkPlanningKey(String loginKey) {
		// Matches the whole string in any case: two letters, two digits, one letter, e.g. "ab12c".
		return Pattern.compile("[A-Z]{2}[0-9]{2}[A-Z]{1}", Pattern.CASE_INSENSITIVE).matcher(loginKey).matches();
	}

	/**
	 * Checks if the location code is valid
	 * 
	 * @param locationCode
	 *            String that should be checked
	 * @return true if the pattern of the locationCode is the pattern of a locationCode, false if not
	 */
	public static boolean checkLocationCode(String locationCode) {
		// Matches the whole string in any case: three letters then three digits, e.g. "abc123".
		return Pattern.compile("[A-Z]{3}[0-9]{3}", Pattern.CASE_INSENSITIVE).matcher(locationCode).matches();
	}

	/**
	 * Formats and returns double amount as German number format
	 * 
	 * @param amount
	 *            Amount that should be formatted
	 * @return Inserted double value as formatted String
	 */
	public static String formatAmount(double amount) {
		// German format uses "." for grouping and "," for decimals, e.g. 1234.5 gives "1.234,5";
		// at most three fraction digits by default.
		return ((DecimalFormat) NumberFormat.getNumberInstance(Locale.GERMAN)).format(amount);
	}

	/**
	 * Formats and returns double amount as German number format depending on unit
	 * 
	 * @param amount
	 *            Amount that should be formatted
	 * @param unitType
	 *            Unit that indicates how the values shall be handled
	 */
	public static String formatAmount(double amount, UnitTypes.UnitType unitType) {
		if (unitType == UnitTypes.UnitType.CUBIC || unitType == UnitTypes.UnitType.TONNE) {
			DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.GERMAN);
			// Cubic and tonne amounts always show at least two decimals, e.g. 12.5 gives "12,50".
			decimalFormat.setMinimumFractionDigits(2);
			return decimalFormat.format(amount);
		} else {
			return ((DecimalFormat) NumberFormat.getNumberInstance(Locale.GERMAN)).format(amount);
		}
	}

	/**
	 * Formats and returns BigDecimal amount as German number format depending on unit
	 * 
	 * @param amount
	 *            Amount that should be formatted
	 * @param unitType
	 *            Unit that indicates how the values shall be handled
	 */
	public static String formatAmount(BigDecimal amount, UnitTypes.UnitType unitType) {
		if (unitType == UnitTypes.UnitType.CUBIC || unitType == UnitTypes.UnitType.TONNE) {
			DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(Locale.GERMAN);
			decimalFormat.setMinimumFractionDigits(2);
			// The BigDecimal is formatted directly, without conversion to double.
			return decimalFormat.format(amount);
		} else {
			return ((DecimalFormat) NumberFormat.getNumberInstance(Locale.GERMAN)).format(amount);
		}
	}

	/**
	 * Checks if an integer inside an array
	 * 
	 * @param arr
	 *            Integer array that should be searched for the value int value
	 * @param value
	 *            Searched integer value
	 * @return True if the value int value is inside the array int arr, false if not
	 */
	public static boolean isIntInArray(int[] arr, int value) {
		for (int k : arr) {
			if (k == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates an integer array from a comma separated String
	 * @param input Comma separated String that will be transformed into an integer array
	 * @return Integer array that was generated from input String (empty array if input String is not a comma separated String)
	 */
	public static int[] intArrayFromString(String input) {
		// Separate comma separated string
		String[] stringArray = input.split(",");

		// Set up int array
		int returnArray[] = new int[stringArray.length];

		// Fill int array
		for (int i = 0; i < stringArray.length; i++) {
			try {
				// parseInt does not trim, so "1, 2" fails. Any bad element, or an empty input
				// string, yields an empty array rather than a partial one.
				returnArray[i] = Integer.parseInt(stringArray[i]);
			} catch (NumberFormatException e) {
				returnArray = new int[0];
				break;
			}
		}

		return returnArray;
	}
	
	/**
	 * Creates a comma separated String from an integer array
	 * @param input Integer array
	 * @return Comma separated String that was generated from Integer array
	 */
	public static String stringFromIntArray(int[] input) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < input.length; i++) {
			sb.append(input[i]);
			// No trailing comma; an empty array gives "".
			if (i < input.length - 1) {
				sb.append(",");
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns a Bitmap as Base64-encoded png
	 * @param bitmap Input Bitmap that has to be transformed
	 * @return Base64-encoded png as String
	 */
	public static String getBitmapAsBase64Png(Bitmap bitmap) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
		byte[] byteArray = byteArrayOutputStream.toByteArray();
		// DEFAULT wraps the output into lines of 76 characters.
		return Base64.encodeToString(byteArray, Base64.DEFAULT);
	}
	
	/**
	 * Checks if a String, that was last scanned with the QRCodeScanner matches the format of the Auftragsmanager login QR-code
	 * @param input String that should be checked
	 * @return True, if the String input matches the format of the Auftragsmanager login QR-code
	 */
	public static boolean isValidAMLoginQRCode(String input) { 
		// Matches the whole string in any case: "TB:", "AM:", then four letters or digits.
		return Pattern.compile("(TB:)(AM:)([A-Z0-9]{4})", Pattern.CASE_INSENSITIVE).matcher(input).matches();
	}
}
