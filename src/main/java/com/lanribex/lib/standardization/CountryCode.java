/*
 * Maps country identifiers in several ISO 3166 forms to enum constants for a fixed set of
 * countries, plus Australian, Canadian and US states and territories. Each constant also carries a
 * phone prefix, a name string resource and a license code resource. Two kinds of constant share
 * one set of fields: base countries fill the alpha-2, alpha-3, numeric, prefix and license fields,
 * while subdivisions fill only a short code and a link to their base country. Parsing goes through
 * fromISOString, which picks a lookup switch by the shape of the input, and toCompoundISOString
 * formats a constant by joining a subdivision's code onto its base country's code. Unknown input
 * resolves to UNSPECIFIED rather than null.
 */
package com.lanribex.lib.standardization;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings({"unused", "JavadocReference", "SpellCheckingInspection"})
public enum CountryCode {
    // Base-country constants use the six-argument constructor. UNSPECIFIED is one of them, so it
    // counts as a base country wherever isBaseCountry is checked, and it carries an empty phone
    // prefix. The subdivision constants further down pass a base constant as their last argument,
    // and Java rejects a reference to a constant declared later, so each base country must stay
    // above the subdivisions that name it.
    UNSPECIFIED ("UNSPECIFIED", "UNSPECIFIED", "000", R.string.country_name_unspecified, "", R.string.license_code_unspecified),
    AUSTRALIA ("AU", "AUS", "036", R.string.country_name_australia, "+61", R.string.license_code_australia),
	AUSTRIA ("AT", "AUT", "040", R.string.country_name_austria, "+43", R.string.license_code_austria),
	BELGIUM ("BE", "BEL", "056", R.string.country_name_belgium, "+32", R.string.license_code_belgium),
	BULGARIA ("BG", "BGR", "100", R.string.country_name_bulgaria, "+359", R.string.license_code_bulgaria),
	CANADA ("CA", "CAN","124", R.string.country_name_canada, "+1", R.string.license_code_canada),
	CROATIA ("HR", "HRV", "191", R.string.country_name_croatia, "+385", R.string.license_code_croatia),
	CYPRUS ("CY", "CYP", "196", R.string.country_name_cyprus, "+357", R.string.license_code_cyprus),
	CZECHIA ("CZ", "CZE", "203", R.string.country_name_czechia, "+420", R.string.license_code_czechia),
	DENMARK ("DK", "DNK", "208", R.string.country_name_denmark, "+45", R.string.license_code_denmark),
	ESTONIA ("EE", "EST", "233", R.string.country_name_estonia, "+372", R.string.license_code_estonia),
	FINLAND ("FI", "FIN", "246", R.string.country_name_finland, "+358", R.string.license_code_finland),
	FRANCE ("FR", "FRA", "250", R.string.country_name_france, "+33", R.string.license_code_france),
	GERMANY ("DE", "DEU", "276", R.string.country_name_germany, "+49", R.string.license_code_germany),
	GREAT_BRITAIN ("GB", "GBR", "826", R.string.country_name_great_britain, "+44", R.string.license_code_great_britain),
	GREECE ("GR", "GRC", "300", R.string.country_name_greece, "+30", R.string.license_code_greece),
	HUNGARY ("HU", "HUN", "348", R.string.country_name_hungary, "+36", R.string.license_code_hungary),
	IRELAND ("IE", "IRL", "372", R.string.country_name_ireland, "+353", R.string.license_code_ireland),
	ITALY ("IT", "ITA", "380", R.string.country_name_italy, "+39", R.string.license_code_italy),
	LATVIA ("LV", "LVA", "428", R.string.country_name_latvia, "+371", R.string.license_code_latvia),
	LITHUANIA ("LT", "LTU", "440", R.string.country_name_lithuania, "+370", R.string.license_code_lithuania),
	LUXEMBOURG ("LU", "LUX", "442", R.string.country_name_luxembourg, "+352", R.string.license_code_luxembourg),
	MALTA ("MT", "MLT", "470", R.string.country_name_malta, "+356", R.string.license_code_malta),
    NETHERLANDS ("NL", "NLD", "528", R.string.country_name_netherlands, "+31", R.string.license_code_netherlands),
    NEW_ZEALAND ("NZ", "NZL", "554", R.string.country_name_new_zealand, "+64", R.string.license_code_new_zealand),
	NORWAY ("NO", "NOR", "578", R.string.country_name_norway, "+47", R.string.license_code_norway),
    POLAND ("PL", "POL", "616", R.string.country_name_poland, "+48", R.string.license_code_poland),
    PORTUGAL ("PT", "PRT", "620", R.string.country_name_portugal, "+351", R.string.license_code_portugal),
	ROMANIA ("RO", "ROU", "642", R.string.country_name_romania, "+40", R.string.license_code_romania),
	SLOVAKIA ("SK", "SVK", "703", R.string.country_name_slovakia, "+421", R.string.license_code_slovakia),
	SLOVENIA ("SI", "SVN", "705", R.string.country_name_slovenia, "+386", R.string.license_code_slovenia),
	SPAIN ("ES", "ESP", "724", R.string.country_name_spain, "+34", R.string.license_code_spain),
	SWEDEN ("SE", "SWE", "752", R.string.country_name_sweden, "+46", R.string.license_code_sweden),
	SWITZERLAND ("CH", "CHE", "756", R.string.country_name_switzerland, "+41", R.string.license_code_switzerland),
	UKRAINE ("UA", "UKR", "804", R.string.country_name_ukraine, "+380", R.string.license_code_ukraine),
	UNITED_STATES ("US", "USA", "850", R.string.country_name_united_states_of_america, "+1", R.string.license_code_usa),

	AUSTRALIA_NEW_SOUTH_WALES ("NSW", R.string.state_name_new_south_wales, AUSTRALIA),
	AUSTRALIA_QUEENSLAND ("QLD", R.string.state_name_queensland, AUSTRALIA),
	AUSTRALIA_SOUTH_AUSTRALIA ("SA", R.string.state_name_south_australia, AUSTRALIA),
	AUSTRALIA_TASMANIA ("TAS", R.string.state_name_tasmania, AUSTRALIA),
	AUSTRALIA_VICTORIA ("VIC", R.string.state_name_victoria, AUSTRALIA),
	AUSTRALIA_WESTERN_AUSTRALIA ("WA", R.string.state_name_western_australia, AUSTRALIA),
	AUSTRALIA_AUSTRALIAN_CAPITAL_TERRITORY ("ACT", R.string.territory_name_australian_capital_territory, AUSTRALIA),
	AUSTRALIA_NORTHERN_TERRITORY ("NT", R.string.territory_name_northern_territory, AUSTRALIA),

	CANADA_ALBERTA ("AB", R.string.province_name_alberta, CANADA),
	CANADA_BRITISH_COLUMBIA ("BC", R.string.province_name_british_columbia, CANADA),
	CANADA_MANITOBA ("MB", R.string.province_name_manitoba, CANADA),
	CANADA_NEW_BRUNSWICK ("NB", R.string.province_name_new_brunswick, CANADA),
	CANADA_NEWFOUNDLAND_AND_LABRADOR ("NL", R.string.province_name_newfoundland_and_labrador, CANADA),
	CANADA_NOVA_SCOTIA ("NS", R.string.province_name_nova_scotia, CANADA),
	CANADA_ONTARIO ("ON", R.string.province_name_ontario, CANADA),
	CANADA_PRINCE_EDWARD_ISLAND ("PE", R.string.province_name_prince_edward_island, CANADA),
	CANADA_QUEBEC ("QC", R.string.province_name_quebec, CANADA),
	CANADA_SASKATCHEWAN ("SK", R.string.province_name_saskatchewan, CANADA),
	CANADA_NORTHWEST_TERRITORIES ("NT", R.string.territory_name_northwest_territories, CANADA),
	CANADA_NUNAVUT ("NU", R.string.territory_name_nunavut, CANADA),
	CANADA_YUKON ("YT", R.string.territory_name_yukon, CANADA),

	UNITED_STATES_ALABAMA ("AL", R.string.state_name_alabama, UNITED_STATES),
	UNITED_STATES_ALASKA ("AK", R.string.state_name_alaska, UNITED_STATES),
	UNITED_STATES_ARIZONA ("AZ", R.string.state_name_arizona, UNITED_STATES),
	UNITED_STATES_ARKANSAS ("AR", R.string.state_name_arkansas, UNITED_STATES),
	UNITED_STATES_CALIFORNIA ("CA", R.string.state_name_california, UNITED_STATES),
	UNITED_STATES_COLORADO ("CO", R.string.state_name_colorado, UNITED_STATES),
	UNITED_STATES_CONNECTICUT ("CT", R.string.state_name_connecticut, UNITED_STATES),
	UNITED_STATES_DELAWARE ("DE", R.string.state_name_delaware, UNITED_STATES),
	UNITED_STATES_FLORIDA ("FL", R.string.state_name_florida, UNITED_STATES),
	UNITED_STATES_GEORGIA ("GA", R.string.state_name_georgia, UNITED_STATES),
	UNITED_STATES_HAWAII ("HI", R.string.state_name_hawaii, UNITED_STATES),
	UNITED_STATES_IDAHO ("ID", R.string.state_name_idaho, UNITED_STATES),
	UNITED_STATES_ILLINOIS ("IL", R.string.state_name_illinois, UNITED_STATES),
	UNITED_STATES_INDIANA ("IN", R.string.state_name_indiana, UNITED_STATES),
	UNITED_STATES_IOWA ("IA", R.string.state_name_idaho, UNITED_STATES),
	UNITED_STATES_KANSAS ("KS", R.string.state_name_kansas, UNITED_STATES),
	UNITED_STATES_KENTUCKY ("KY", R.string.state_name_kentucky, UNITED_STATES),
	UNITED_STATES_LOUISIANA ("LA", R.string.state_name_louisiana, UNITED_STATES),
	UNITED_STATES_MAINE ("ME", R.string.state_name_maine, UNITED_STATES),
	UNITED_STATES_MARYLAND ("MD", R.string.state_name_maryland, UNITED_STATES),
	UNITED_STATES_MASSACHUSETTS ("MA", R.string.state_name_massachusetts, UNITED_STATES),
	UNITED_STATES_MICHIGAN ("MI", R.string.state_name_michigan, UNITED_STATES),
	UNITED_STATES_MINNESOTA ("MN", R.string.state_name_minnesota, UNITED_STATES),
	UNITED_STATES_MISSISSIPPI ("MS", R.string.state_name_mississippi, UNITED_STATES),
	UNITED_STATES_MISSOURI ("MO", R.string.state_name_missouri, UNITED_STATES),
	UNITED_STATES_MONTANA ("MT", R.string.state_name_montana, UNITED_STATES),
	UNITED_STATES_NEBRASKA ("NE", R.string.state_name_nebraska, UNITED_STATES),
	UNITED_STATES_NEVADA ("NV", R.string.state_name_nevada, UNITED_STATES),
	UNITED_STATES_NEW_HAMPSHIRE ("NH", R.string.state_name_new_hampshire, UNITED_STATES),
	UNITED_STATES_NEW_JERSEY ("NJ", R.string.state_name_new_jersey, UNITED_STATES),
	UNITED_STATES_NEW_MEXICO ("NM", R.string.state_name_new_mexico, UNITED_STATES),
	UNITED_STATES_NEW_YORK ("NY", R.string.state_name_new_york, UNITED_STATES),
	UNITED_STATES_NORTH_CAROLINA ("NC", R.string.state_name_north_carolina, UNITED_STATES),
	UNITED_STATES_NORTH_DAKOTA ("ND", R.string.state_name_north_dakota, UNITED_STATES),
	UNITED_STATES_OHIO ("OH", R.string.state_name_ohio, UNITED_STATES),
	UNITED_STATES_OKLAHOMA ("OK", R.string.state_name_oklahoma, UNITED_STATES),
	UNITED_STATES_OREGON ("OR", R.string.state_name_oregon, UNITED_STATES),
	UNITED_STATES_PENNSYLVANIA ("PA", R.string.state_name_pennsylvania, UNITED_STATES),
	UNITED_STATES_RHODE_ISLAND ("RI", R.string.state_name_rhode_island, UNITED_STATES),
	UNITED_STATES_SOUTH_CAROLINA ("SC", R.string.state_name_south_carolina, UNITED_STATES),
	UNITED_STATES_SOUTH_DAKOTA ("SD", R.string.state_name_south_dakota, UNITED_STATES),
	UNITED_STATES_TENNESSEE ("TN", R.string.state_name_tennessee, UNITED_STATES),
	UNITED_STATES_TEXAS ("TX", R.string.state_name_texas, UNITED_STATES),
	UNITED_STATES_UTAH ("UT", R.string.state_name_utah, UNITED_STATES),
	UNITED_STATES_VERMONT ("VT", R.string.state_name_vermont, UNITED_STATES),
	UNITED_STATES_VIRGINIA ("VA", R.string.state_name_virginia, UNITED_STATES),
	UNITED_STATES_WASHINGTON ("WA", R.string.state_name_washington, UNITED_STATES),
	UNITED_STATES_WEST_VIRGINIA ("WV", R.string.state_name_west_virginia, UNITED_STATES),
	UNITED_STATES_WISCONSIN ("WI", R.string.state_name_wisconsin, UNITED_STATES),
	UNITED_STATES_WYOMING ("WY", R.string.state_name_wyoming, UNITED_STATES),

	UNITED_STATES_DISTRICT_OF_COLUMBIA ("DC", R.string.district_name_columbia, UNITED_STATES),

	UNITED_STATES_AMERICAN_SAMOA ("AS", R.string.territory_name_american_samoa, UNITED_STATES),
	UNITED_STATES_GUAM ("GU", R.string.territory_name_guam, UNITED_STATES),
	UNITED_STATES_NORTHERN_MARIANA_ISLANDS ("MP", R.string.territory_name_northern_mariana_islands, UNITED_STATES),
	UNITED_STATES_PUERTO_RICO ("PR", R.string.territory_name_puerto_rico, UNITED_STATES),
	UNITED_STATES_VIRGIN_ISLANDS ("VI", R.string.territory_name_virgin_islands, UNITED_STATES),
	;

	// Only base countries set this field. The subdivision constructor leaves it and the other ISO
	// fields null, so toAlpha2ISOString returns null for a state or province.
	private String mIsoAlpha2Value;
	private String mIsoAlpha3Value;
	// toISONumericInt parses this value, so it must hold digits for any constant that method is
	// called on.
	private String mIsoNumericValue;
    // Holds the subdivision's own code, such as "CA" for California. On its own that code is
    // ambiguous, since Canada is also "CA", and it only becomes unique once toCompoundISOString
    // prefixes the base country's code.
    private String mCompoundIsoValue = null;
	// An Android string resource ID, resolved only when getLocalizedName is called, so the enum
	// holds no Context.
	private int mNameResource;

	// Null marks a base country; getBaseCountry and isBaseCountry derive the two-level hierarchy
	// from this one field.
	private CountryCode mBaseCountryCode = null;

    // Read only on base countries. getPhonePrefix delegates subdivisions to their base, so the
    // null left on a subdivision is never returned.
    private String mPhonePrefix = null;
    // Subdivision constants never set this, so it stays at the int default 0 for them.
    private int mLicenseCodeResource;

	// Base-country constructor: nestedResource is the name string resource. mCompoundIsoValue
	// stays null because toCompoundISOString returns the alpha-2 value directly for constants
	// without a base.
	CountryCode(String alpha2Iso, String alpha3Iso, String numericIso, int nestedResource, String phonePrefix, int licenseCodeResource) {
		mIsoAlpha2Value = alpha2Iso;
		mIsoAlpha3Value = alpha3Iso;
		mIsoNumericValue = numericIso;
		mNameResource = nestedResource;
		mBaseCountryCode = null;
		mPhonePrefix = phonePrefix;
		mLicenseCodeResource = licenseCodeResource;
	}

	// Subdivision constructor. alpha2Iso here is the subdivision's short code, not an ISO 3166-1
	// country code, so it goes into mCompoundIsoValue; the ISO fields, prefix and license resource
	// keep their defaults.
	CountryCode(String alpha2Iso, int nestedResource, CountryCode baseCountryCode) {
		mCompoundIsoValue = alpha2Iso;
		mNameResource = nestedResource;
		mBaseCountryCode = baseCountryCode;
	}


	// Resolves a string such as "US-CA" (base code, hyphen, subdivision code) to a subdivision,
	// and a bare two-letter code such as "CA" to a base country. This is the format
	// toCompoundISOString produces. Matching is exact and case-sensitive, so "us-ca" gives
	// UNSPECIFIED, and a null argument makes the string switch throw NullPointerException.
	public static CountryCode fromCompoundISOString(String ISOString) {
		switch (ISOString) {
			case "AU-NSW":
			    return AUSTRALIA_NEW_SOUTH_WALES;
			case "AU-QLD":
				return AUSTRALIA_QUEENSLAND;
			case "AU-SA":
				return AUSTRALIA_SOUTH_AUSTRALIA;
			case "AU-TAS":
				return AUSTRALIA_TASMANIA;
			case "AU-VIC":
				return AUSTRALIA_VICTORIA;
			case "AU-WA":
				return AUSTRALIA_WESTERN_AUSTRALIA;
			case "AU-ACT":
				return AUSTRALIA_AUSTRALIAN_CAPITAL_TERRITORY;
			case "AU-NT":
				return AUSTRALIA_NORTHERN_TERRITORY;
			
			case "CA-AB":
				return CANADA_ALBERTA;
			case "CA-BC":
				return CANADA_BRITISH_COLUMBIA;
			case "CA-MB":
				return CANADA_MANITOBA;
			case "CA-NB":
				return CANADA_NEW_BRUNSWICK;
			case "CA-NL":
				return CANADA_NEWFOUNDLAND_AND_LABRADOR;
			case "CA-NS":
				return CANADA_NOVA_SCOTIA;
			case "CA-ON":
				return CANADA_ONTARIO;
			case "CA-PE":
				return CANADA_PRINCE_EDWARD_ISLAND;
			case "CA-QC":
				return CANADA_QUEBEC;
			case "CA-SK":
				return CANADA_SASKATCHEWAN;
			case "CA-NT":
				return CANADA_NORTHWEST_TERRITORIES;
			case "CA-NU":
				return CANADA_NUNAVUT;
			case "CA-YT":
				return CANADA_YUKON;
			
			case "US-AL":
				return UNITED_STATES_ALABAMA;
			case "US-AK":
				return UNITED_STATES_ALASKA;
			case "US-AZ":
				return UNITED_STATES_ARIZONA;
			case "US-AR":
				return UNITED_STATES_ARKANSAS;
			case "US-CA":
				return UNITED_STATES_CALIFORNIA;
			case "US-CO":
				return UNITED_STATES_COLORADO;
			case "US-CT":
				return UNITED_STATES_CONNECTICUT;
			case "US-DE":
				return UNITED_STATES_DELAWARE;
			case "US-FL":
				return UNITED_STATES_FLORIDA;
			case "US-GA":
				return UNITED_STATES_GEORGIA;
			case "US-HI":
				return UNITED_STATES_HAWAII;
			case "US-ID":
				return UNITED_STATES_IDAHO;
			case "US-IL":
				return UNITED_STATES_ILLINOIS;
			case "US-IN":
				return UNITED_STATES_INDIANA;
			case "US-IA":
				return UNITED_STATES_IOWA;
			case "US-KS":
				return UNITED_STATES_KANSAS;
			case "US-KY":
				return UNITED_STATES_KENTUCKY;
			case "US-LA":
				return UNITED_STATES_LOUISIANA;
			case "US-ME":
				return UNITED_STATES_MAINE;
			case "US-MD":
				return UNITED_STATES_MARYLAND;
			case "US-MA":
				return UNITED_STATES_MASSACHUSETTS;
			case "US-MI":
				return UNITED_STATES_MICHIGAN;
			case "US-MN":
				return UNITED_STATES_MINNESOTA;
			case "US-MS":
				return UNITED_STATES_MISSISSIPPI;
			case "US-MO":
				return UNITED_STATES_MISSOURI;
			case "US-MT":
				return UNITED_STATES_MONTANA;
			case "US-NE":
				return UNITED_STATES_NEBRASKA;
			case "US-NV":
				return UNITED_STATES_NEVADA;
			case "US-NH":
				return UNITED_STATES_NEW_HAMPSHIRE;
			case "US-NJ":
				return UNITED_STATES_NEW_JERSEY;
			case "US-NM":
				return UNITED_STATES_NEW_MEXICO;
			case "US-NY":
				return UNITED_STATES_NEW_YORK;
			case "US-NC":
				return UNITED_STATES_NORTH_CAROLINA;
			case "US-ND":
				return UNITED_STATES_NORTH_DAKOTA;
			case "US-OH":
				return UNITED_STATES_OHIO;
			case "US-OK":
				return UNITED_STATES_OKLAHOMA;
			case "US-OR":
				return UNITED_STATES_OREGON;
			case "US-PA":
				return UNITED_STATES_PENNSYLVANIA;
			case "US-RI":
				return UNITED_STATES_RHODE_ISLAND;
			case "US-SC":
				return UNITED_STATES_SOUTH_CAROLINA;
			case "US-SD":
				return UNITED_STATES_SOUTH_DAKOTA;
			case "US-TN":
				return UNITED_STATES_TENNESSEE;
			case "US-TX":
				return UNITED_STATES_TEXAS;
			case "US-UT":
				return UNITED_STATES_UTAH;
			case "US-VT":
				return UNITED_STATES_VERMONT;
			case "US-VA":
				return UNITED_STATES_VIRGINIA;
			case "US-WA":
				return UNITED_STATES_WASHINGTON;
			case "US-WV":
				return UNITED_STATES_WEST_VIRGINIA;
			case "US-WI":
				return UNITED_STATES_WISCONSIN;
			case "US-WY":
				return UNITED_STATES_WYOMING;
			case "US-DC":
				return UNITED_STATES_DISTRICT_OF_COLUMBIA;
			case "US-AS":
				return UNITED_STATES_AMERICAN_SAMOA;
			case "US-GU":
				return UNITED_STATES_GUAM;
			case "US-MP":
				return UNITED_STATES_NORTHERN_MARIANA_ISLANDS;
			case "US-PR":
				return UNITED_STATES_PUERTO_RICO;
			case "US-VI":
				return UNITED_STATES_VIRGIN_ISLANDS;
			
			// Bare alpha-2 codes are accepted too, so base countries round-trip through
			// toCompoundISOString, which returns only the alpha-2 value for them.
			case "CA":
				return CANADA;
			case "US":
				return UNITED_STATES;
			case "AU":
				return AUSTRALIA;
			case "AT":
				return AUSTRIA;
			case "BE":
				return BELGIUM;
			case "BG":
				return BULGARIA;
			case "HR":
				return CROATIA;
			case "CY":
				return CYPRUS;
			case "CZ":
				return CZECHIA;
			case "DK":
				return DENMARK;
			case "EE":
				return ESTONIA;
			case "FI":
				return FINLAND;
			case "FR":
				return FRANCE;
			case "DE":
				return GERMANY;
			case "GR":
				return GREECE;
			case "HU":
				return HUNGARY;
			case "IE":
				return IRELAND;
			case "IT":
				return ITALY;
			case "LV":
				return LATVIA;
			case "LT":
				return LITHUANIA;
			case "LU":
				return LUXEMBOURG;
			case "MT":
				return MALTA;
			case "NL":
				return NETHERLANDS;
			case "NZ":
				return NEW_ZEALAND;
			case "NO":
				return NORWAY;
			case "PL":
				return POLAND;
			case "PT":
				return PORTUGAL;
			case "RO":
				return ROMANIA;
			case "SK":
				return SLOVAKIA;
			case "SI":
				return SLOVENIA;
			case "ES":
				return SPAIN;
			case "SE":
				return SWEDEN;
			case "CH":
				return SWITZERLAND;
			case "UA":
				return UKRAINE;
			case "GB":
				return GREAT_BRITAIN;
		}
		// Any string not matched above lands here, including "UNSPECIFIED", which is UNSPECIFIED's
		// own compound form.
		return UNSPECIFIED;
	}

	/**
     * Return the CountryCode enum value corresponding to the provided ISO 3166-1 alpha-2 code.
     *
     * Can return CountryCode.UNSPECIFIED if an invalid value is provided.
     * @return CountryCode enum value corresponding to the provided ISO 3166-1 alpha-2 code (string).
     */
    public static CountryCode fromAlpha2ISOString(String ISOString) {
		// Only base-country codes are listed. Subdivision short codes such as "NSW" fall through,
		// and a code shared by a country and a subdivision, such as "NL", resolves to the country.
		// A null argument throws NullPointerException from the string switch, which is why
		// fromISOString checks for null first.
		switch (ISOString) {
			case "CA":
				return CANADA;
			case "US":
				return UNITED_STATES;
			case "AU":
				return AUSTRALIA;
			case "AT":
				return AUSTRIA;
			case "BE":
				return BELGIUM;
			case "BG":
				return BULGARIA;
			case "HR":
				return CROATIA;
			case "CY":
				return CYPRUS;
			case "CZ":
				return CZECHIA;
			case "DK":
				return DENMARK;
			case "EE":
				return ESTONIA;
			case "FI":
				return FINLAND;
			case "FR":
				return FRANCE;
			case "DE":
				return GERMANY;
			case "GR":
				return GREECE;
			case "HU":
				return HUNGARY;
			case "IE":
				return IRELAND;
			case "IT":
				return ITALY;
			case "LV":
				return LATVIA;
			case "LT":
				return LITHUANIA;
			case "LU":
				return LUXEMBOURG;
			case "MT":
				return MALTA;
			case "NL":
				return NETHERLANDS;
			case "NZ":
				return NEW_ZEALAND;
			case "NO":
				return NORWAY;
			case "PL":
				return POLAND;
			case "PT":
				return PORTUGAL;
			case "RO":
				return ROMANIA;
			case "SK":
				return SLOVAKIA;
			case "SI":
				return SLOVENIA;
			case "ES":
				return SPAIN;
			case "SE":
				return SWEDEN;
			case "CH":
				return SWITZERLAND;
			case "UA":
				return UKRAINE;
			case "GB":
				return GREAT_BRITAIN;
		}
		return UNSPECIFIED;
	}

	// Case-sensitive lookup of three-letter codes, so "usa" gives UNSPECIFIED. Subdivisions have
	// no three-letter form and are never returned.
	public static CountryCode fromAlpha3ISOString(String ISOString) {
		switch (ISOString) {
			case "CAN":
				return CANADA;
			case "USA":
				return UNITED_STATES;
			case "AUS":
				return AUSTRALIA;
			case "AUT":
				return AUSTRIA;
			case "BEL":
				return BELGIUM;
			case "BGR":
				return BULGARIA;
			case "HRV":
				return CROATIA;
			case "CYP":
				return CYPRUS;
			case "CZE":
				return CZECHIA;
			case "DNK":
				return DENMARK;
			case "EST":
				return ESTONIA;
			case "FIN":
				return FINLAND;
			case "FRA":
				return FRANCE;
			case "DEU":
				return GERMANY;
			case "GRC":
				return GREECE;
			case "HUN":
				return HUNGARY;
			case "IRL":
				return IRELAND;
			case "ITA":
				return ITALY;
			case "LVA":
				return LATVIA;
			case "LTU":
				return LITHUANIA;
			case "LUX":
				return LUXEMBOURG;
			case "MLT":
				return MALTA;
			case "NLD":
				return NETHERLANDS;
			case "NZL":
				return NEW_ZEALAND;
			case "NOR":
				return NORWAY;
			case "POL":
				return POLAND;
			case "PRT":
				return PORTUGAL;
			case "ROU":
				return ROMANIA;
			case "SVK":
				return SLOVAKIA;
			case "SVN":
				return SLOVENIA;
			case "ESP":
				return SPAIN;
			case "SWE":
				return SWEDEN;
			case "CHE":
				return SWITZERLAND;
			case "UKR":
				return UKRAINE;
			case "GBR":
				return GREAT_BRITAIN;
		}
		return UNSPECIFIED;
	}

	// Keys are exactly three characters with leading zeros, so "36" does not find Australia but
	// "036" does; fromNumericISOint adds that padding. "000", UNSPECIFIED's own value, is not
	// listed, but it still resolves to UNSPECIFIED through the fallthrough.
	public static CountryCode fromNumericISOString(String ISOString) {
		switch (ISOString) {
			case "124":
				return CANADA;
			case "850":
				return UNITED_STATES;
			case "036":
				return AUSTRALIA;
			case "040":
				return AUSTRIA;
			case "056":
				return BELGIUM;
			case "100":
				return BULGARIA;
			case "191":
				return CROATIA;
			case "196":
				return CYPRUS;
			case "203":
				return CZECHIA;
			case "208":
				return DENMARK;
			case "233":
				return ESTONIA;
			case "246":
				return FINLAND;
			case "250":
				return FRANCE;
			case "276":
				return GERMANY;
			case "300":
				return GREECE;
			case "348":
				return HUNGARY;
			case "372":
				return IRELAND;
			case "380":
				return ITALY;
			case "428":
				return LATVIA;
			case "440":
				return LITHUANIA;
			case "442":
				return LUXEMBOURG;
			case "470":
				return MALTA;
			case "528":
				return NETHERLANDS;
			case "554":
				return NEW_ZEALAND;
			case "578":
				return NORWAY;
			case "616":
				return POLAND;
			case "620":
				return PORTUGAL;
			case "642":
				return ROMANIA;
			case "703":
				return SLOVAKIA;
			case "705":
				return SLOVENIA;
			case "724":
				return SPAIN;
			case "752":
				return SWEDEN;
			case "756":
				return SWITZERLAND;
			case "804":
				return UKRAINE;
			case "826":
				return GREAT_BRITAIN;
		}
		return UNSPECIFIED;
	}

	// Pads to at least three digits. 36 becomes "036" and resolves to AUSTRALIA, while 1234
	// becomes "1234" and -5 becomes "-05", both of which fall through to UNSPECIFIED.
	public static CountryCode fromNumericISOint(int ISOInt) {
	    // ASCII digits are required to match the numeric codes
	    return fromNumericISOString(String.format(Locale.ROOT, "%03d", ISOInt));
	}

	// Dispatches on the input's shape rather than trying every table, so a string can only be
	// matched by the lookup its form selects.
	public static CountryCode fromISOString(String ISOString) {
    	// null is unspecified
    	if (ISOString == null) return UNSPECIFIED;

		// The hyphen test comes first because compound strings vary in length ("AU-SA" is five
		// characters, "AU-NSW" six) and would otherwise reach the length tests and be rejected.
		if (ISOString.contains("-")) {
			return fromCompoundISOString(ISOString);
		} else if (ISOString.length() == 2) {
			// Two-character strings without a hyphen go to the country table only. For example,
			// "WA" gives UNSPECIFIED rather than an Australian or US subdivision, since those need
			// the "AU-" or "US-" prefix.
			return fromAlpha2ISOString(ISOString);
		} else if (ISOString.length() == 3) {
			// Three-character strings are split by whether they are all digits. "036" takes the
			// numeric table, "AUS" the alpha-3 table, and a mixed value like "A1B" goes to
			// alpha-3, where it matches nothing.
			if (ISOString.matches("[0-9]+")) {
				return fromNumericISOString(ISOString);
			} else {
				return fromAlpha3ISOString(ISOString);
			}
		}
		// Reached for hyphen-free strings whose length is not two or three, including the empty
		// string and "UNSPECIFIED".
		return UNSPECIFIED;
	}


	// Returns the constant itself for base countries, including UNSPECIFIED, and the linked
	// country for subdivisions. Each subdivision links to AUSTRALIA, CANADA or UNITED_STATES,
	// which are themselves base countries, so one step reaches the top.
	public CountryCode getBaseCountry(){
		if (mBaseCountryCode == null) { return this; }
		else { return mBaseCountryCode; }
	}

	// Subdivisions inherit their country's prefix: UNITED_STATES_TEXAS calls
	// UNITED_STATES.getPhonePrefix() and gets "+1". The recursion ends after one step because the
	// base is itself a base country.
	public String getPhonePrefix(){
		if (!isBaseCountry()) {
			return getBaseCountry().getPhonePrefix();
		} else {
			return mPhonePrefix;
		}
	}

	// Unlike getPhonePrefix, this does not delegate, so a subdivision returns 0 rather than its
	// country's resource. getBaseCountry().getLicenseCodeResource() gives the country's value.
	public int getLicenseCodeResource() {
		return mLicenseCodeResource;
	}

	// Identity comparison is enough because enum constants are singletons; the result is true
	// exactly when mBaseCountryCode is null.
	public boolean isBaseCountry() {
		return (getBaseCountry() == this);
	}

	// Resolves the stored string resource through the given Context, so the name follows that
	// Context's configured locale; a null Context throws NullPointerException.
	public String getLocalizedName(Context context) {
		return context.getResources().getString(mNameResource);
	}

    // Builds the string recursively: for UNITED_STATES_CALIFORNIA the base returns "US", then '-'
    // and "CA" are appended to give "US-CA", which fromCompoundISOString maps back. Base countries
    // return their alpha-2 value, so UNSPECIFIED yields "UNSPECIFIED".
    public String toCompoundISOString(){
        if (mBaseCountryCode == null) {
            return mIsoAlpha2Value;
        } else {
            return mBaseCountryCode.toCompoundISOString() + '-' + mCompoundIsoValue;
        }
    }

    // Returns null for subdivision constants, whose ISO fields are never set; toCompoundISOString
    // gives a usable code for them.
    public String toAlpha2ISOString(){
        return mIsoAlpha2Value;
    }

    // Returns null for subdivisions, for the same reason as the alpha-2 getter.
    public String toAlpha3ISOString() { return mIsoAlpha3Value; }

    // Keeps leading zeros, e.g. "036" for AUSTRALIA, which the int form loses.
    public String toISONumericString(){
        return mIsoNumericValue;
    }

    // Drops leading zeros ("036" becomes 36). For subdivisions the field is null, and
    // Integer.parseInt throws NumberFormatException.
    public int toISONumericInt(){
        return Integer.parseInt(mIsoNumericValue);
    }

    // Builds a fresh list on each call, so callers may modify it. Order follows declaration order,
    // which puts UNSPECIFIED first because it passes isBaseCountry.
    public static List<CountryCode> getSupportedCountries() {
    	List<CountryCode> supportedCountries = new ArrayList<>();
    	// getEnumConstants returns the same constants as values(), in declaration order.
    	for (CountryCode countryCode : CountryCode.class.getEnumConstants()) {
    		if (countryCode.isBaseCountry()) {
    			supportedCountries.add(countryCode);
			}
		}
    	return supportedCountries;
	}

	// Collects the subdivisions whose base is the argument, in declaration order: AUSTRALIA yields
	// eight entries and CANADA thirteen. A base country without subdivisions, UNSPECIFIED, a
	// subdivision or null all give an empty list, because no subdivision's base matches them.
	public static List<CountryCode> getSupportedStatesAndTerritories(CountryCode baseCountry) {
		List<CountryCode> supportedCountries = new ArrayList<>();
		for (CountryCode countryCode : CountryCode.class.getEnumConstants()) {
			// The isBaseCountry test keeps baseCountry itself out of the result, since a base
			// country's getBaseCountry returns itself and would otherwise match.
			if (!countryCode.isBaseCountry() && countryCode.getBaseCountry() == baseCountry) {
				supportedCountries.add(countryCode);
			}
		}
		return supportedCountries;
	}
}
