package com.lanvalio.ixound.tools;

import android.telephony.PhoneNumberUtils;
import android.util.SparseArray;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.lanvalio.ixound.IxoundApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utiliy class for phone number treatments. It implements most of the phone number conversions.
 * Use getDefault() to obtain a shared instance for the phone number utilities. Use convert(...) with convertType to
 * obtain the wanted numbers. By default it will use the FR region code, but it can be changed with the method
 * setDefaultRegion().
 */
@SuppressWarnings({"unused", "WeakerAccess", "JavaDoc"})
public class NVXPhoneUtils {
    public enum convertType {NATIONAL, E164, E164STRICT, LANDLINE};


    /* DialPlan translation array */
    public static final SparseArray<String> supportedIDD = new SparseArray<>();

    /* Minimum number of digits of a number to be converted */
    private final int LIMIT_NATIONAL_LENGTH = 6;

    /* Static constants */
    private static final String EXTERN_DIAL_PLAN_KEY = "com.lanvalio.tools.phoneUtils.extern_dialplan_key";

    /* Static members */
    private static volatile NVXPhoneUtils defaultInstance;

    /* By default we use this region code */
    private String defaultRegion = "FR";

    /* The corresponding country code */
    private int defaultCountryCode;

    /* Additional E164 config */
    private boolean externE164;

    /* Tells if the outside module must manage E164 */
    private boolean externDialPlan;

    /* Optional prefix */
    private String prefix;

    public NVXPhoneUtils() {
        // getCountryCodeForRegion gives 0 for an unknown region, and 0 has no plan in
        // supportedIDD. The preference read below requires IxoundApplication prefs to be available
        // before the first instance is built.
        defaultCountryCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(defaultRegion);

        // Check if the dial plan is managed externally
        externDialPlan = IxoundApplication.getPrefs().getBoolean(EXTERN_DIAL_PLAN_KEY, false);
    }

    /**
     * Obtain a shared instance of the classe to use (should be avoided as it still keep the config of the
     * previous caller)
     *
     * @return an instance of the class
     */
    public static NVXPhoneUtils getDefault() {
        // Double-checked locking: volatile on defaultInstance makes the fully built instance
        // visible to other threads. The shared instance keeps whatever region and flags earlier
        // callers set.
        if (defaultInstance == null) {
            synchronized (NVXPhoneUtils.class) {
                if (defaultInstance == null) {
                    defaultInstance = new NVXPhoneUtils();
                }
            }
        }

        return defaultInstance;
    }

    /**
     * Returns an AsYouTypeFormatter that search the proper formatter to use
     * relatively to the current default region code
     *
     * @return the AsYouTypeFormatter
     */
    public AsYouTypeFormatter getAsYouTypeFormatter() {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        return phoneUtil.getAsYouTypeFormatter(defaultRegion);
    }

    /**
     * Sets the default region code to use
     *
     * @param defaultRegionCode the code of the region to use (e.g "FR" for France)
     */
    public void setDefaultRegion(String defaultRegionCode) {
        defaultRegion = defaultRegionCode;
        // The country code must follow the region, because convert and isE164 compare against it.
        defaultCountryCode = PhoneNumberUtil.getInstance().getCountryCodeForRegion(this.defaultRegion);
    }

    /**
     * Allows to check if a string contains a phone number
     *
     * @param numberValue The string to check
     * @return true if all the chars are matching the "0-9" "#" "*" "." or ";" require are compatible
     */
    public static boolean isPhoneNumber(String numberValue) {
        boolean ret = false;

        // Strings that NVXUtils.stringEmpty rejects return false without matching.
        if (!NVXUtils.stringEmpty(numberValue)) {
            // The anchors and '*' require every character to be in the set: digits, '#', '*',
            // brackets, slash, parentheses, '.', ';', ',', space, '+' and '-'.
            String pn = "^[0-9#\\[\\]\\/\\*\\(\\)\\.\\;\\,\\ +-]*$";
            Pattern pattern = Pattern.compile(pn);
            Matcher matcher = pattern.matcher(numberValue);
            ret = matcher.find();
        }
        return ret;
    }

    /**
     * Allows to check if a string contains a phone number excluding the PN with special characters (*#)
     *
     * @param numberValue The string to check
     * @return true if all the chars are matching the "0-9" require are compatible
     */
    public static boolean isPhoneRegularNumber(String numberValue) {
        boolean ret = false;

        if (!NVXUtils.stringEmpty(numberValue)) {
            // Same set as isPhoneNumber, without '*' and '#'.
            String pn = "^[0-9\\[\\]\\/\\(\\)\\.\\;\\,\\ +-]*$";
            Pattern pattern = Pattern.compile(pn);
            Matcher matcher = pattern.matcher(numberValue);
            ret = matcher.find();
        }

        return ret;
    }

    /**
     * Allows to match two numbers. Tries to match in diverse ways to ease usages.
     * If one of the two numbers has no defined dial plan the region information can help to match properly
     *
     * @param n1 A phone number string
     * @param n2 A phone number string
     * @return true if the two numbers match false otherwise
     */
    public boolean match(String n1, String n2) {
        // Starts as a match. Only null input, a parse failure or NO_MATCH turn it false, and
        // identical strings match without parsing.
        boolean ret = true;

        if (n1 == null || n2 == null) {
            ret = false;
        } else {
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

            if (!NVXUtils.safeEquals(n1, n2)) {
                // Re-plussing lets digit strings such as "33612345678" parse as international
                // numbers rather than as national numbers of defaultRegion.
                if (externDialPlan) {
                    // We use the util method to ensure the n1 and n2 will be with + and country code
                    // based on their starts
                    n1 = e164replussed(n1);
                    n2 = e164replussed(n2);
                }

                PhoneNumberUtil.MatchType matchType;
                Phonenumber.PhoneNumber pn1;
                Phonenumber.PhoneNumber pn2;

                try {
                    pn1 = phoneUtil.parse(n1, defaultRegion);
                    pn2 = phoneUtil.parse(n2, defaultRegion);
                } catch (NumberParseException e) {
                    return false;
                }

                matchType = phoneUtil.isNumberMatch(pn1, pn2);
                // Any partial match type, such as a match on the national significant number
                // alone, counts as a match.
                if (matchType == PhoneNumberUtil.MatchType.NO_MATCH) {
                    ret = false;
                }
            }
        }


        return ret;
    }

    /**
     * Perform an As you type treatment to the input
     *
     * @param rawNumber The raw phone number to treat
     * @return The formatted phone number
     */
    public String format(String rawNumber) {

        // Handle nulls
        if (rawNumber == null) {
            return "";
        }

        // If not a phone number return the default string
        if (!isPhoneNumber(rawNumber)) {
            // Strings with characters outside the phone set come back unchanged.
            return rawNumber;
        }

        // Only dialable characters reach the formatter.
        rawNumber = PhoneNumberUtils.stripSeparators(rawNumber);

        // Get an instance of AsYouTypeFormatter
        AsYouTypeFormatter asYouTypeFormatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(
                this.defaultRegion);

        asYouTypeFormatter.clear();

        String formattedNumber = "";
        for (int i = 0; i < rawNumber.length(); i++) {
            // Each inputDigit call returns the whole number formatted so far, so the value after
            // the last character is the result. A string left empty by stripping yields "".
            formattedNumber = asYouTypeFormatter.inputDigit(rawNumber.charAt(i));
        }
        return formattedNumber;
    }


    /**
     * Allows to convert a phone number (std) to a phone number using a predefined format.
     * - NATIONAL / E164: National format for the default country code, international format otherwise
     * - E164STRICT: For code E164 shows the code in strict E164 format (ex.+34 912 345 678 instead +34912345678)
     * - LANDLINE: Number as a phone landline number can be received.
     *
     * @param rawNumber A phone number string
     * @param type      public enum convertType {NATIONAL, E164, E164STRICT, LANDLINE};
     * @param strip     boolean to indicate if separators need to be striped
     * @return The converted number - If the number is not a number return the number directly.
     */
    public String convert(String rawNumber, convertType type, boolean strip) {

        // Handle nulls
        if (rawNumber == null) {
            return "";
        }

        // Make sure separators are correctly removed
        String stripped = PhoneNumberUtils.stripSeparators(rawNumber);

        // Emptiness and the short-code length are measured on the stripped string, before the '*'
        // and '#' test. So "1 2 3" comes back as "123" even when strip is false.
        if (NVXUtils.stringEmpty(stripped)) {
            return "";
        } else

        // Short codes are returned without conversion
        if (stripped.length() < LIMIT_NATIONAL_LENGTH) {
            return stripped;
        } else

        // Return special number that are not supported (BT use *43 numbers...)
        if (rawNumber.contains("*") || rawNumber.contains("#")) {
            // '*' and '#' are looked for in the raw string, and such numbers skip parsing.
            return strip ? PhoneNumberUtils.stripSeparators(rawNumber) : rawNumber;
        }

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber numberProto;
        String retNumber = rawNumber;

        if (externDialPlan) {
            // Re-plussing happens after the short-code and special-character checks, so those
            // checks see the number as given.
            rawNumber = e164replussed(rawNumber);
        }

        // Convert to number proto
        try {
            numberProto = phoneUtil.parse(rawNumber, defaultRegion);
        } catch (NumberParseException e) {
            // A number the library cannot parse comes back stripped, whatever strip says.
            return PhoneNumberUtils.stripSeparators(rawNumber);
        }

        // NATIONAL and E164 give the same output: national form for the default country,
        // international form otherwise.
        if (type == convertType.NATIONAL || type == convertType.E164) {
            int countryCode = numberProto.getCountryCode();

            if (countryCode == defaultCountryCode) {
                retNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
            } else {
                retNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }
        } else if (type == convertType.E164STRICT) {
            retNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        } else if (type == convertType.LANDLINE) {
            int countryCode = numberProto.getCountryCode();

            // If the country code matches the default one and is the country code 1
            if (countryCode == defaultCountryCode && countryCode == 1) {

                // Short numbers are kept in national format
                if (rawNumber.length() < 10) {
                    retNumber = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
                } else {
                    // Formats the number as dialed from defaultRegion, adding the international
                    // access code when the number is foreign.
                    retNumber = phoneUtil.formatOutOfCountryCallingNumber(numberProto, defaultRegion);
                }
            } else {
                retNumber = phoneUtil.formatOutOfCountryCallingNumber(numberProto, defaultRegion);
            }
        }

        return strip ? PhoneNumberUtils.stripSeparators(retNumber) : retNumber;
    }

    /**
     * Allows to format a NATIONAL number that will have an optional prefix.
     * For example in Japan to all National numbers need to match +81# #.
     * The prefix a number to dial before the Nationl number is "0".
     * So the number 862345678 needs to be formatted as "0 8# #### #####". The formatter won't handle it but with this
     * function it becomes simples.
     * The prefix and the E164 formatting (without the +) are only applied when the dial plan is managed
     * externally, otherwise the default format is returned.
     *
     * @param rawNumber the phone number to format
     * @return the formatted number
     */
    public String formatWithOptionalPrefix(String rawNumber) {
        String ret;

        // Only an external dial plan uses the prefix
        if (externDialPlan) {
            // Setting prefix here is what enables stripPrefix. Until a call with an external dial
            // plan, prefix stays null and stripPrefix returns its input unchanged.
            prefix = "0";
            String sanitized = PhoneNumberUtils.stripSeparators(rawNumber);
            // The non-strict check accepts any start of a plan, so requiring more than 6
            // characters keeps short local numbers out of this branch. A number beginning with "0"
            // never reaches it, because no plan in the table begins with "+0".
            if (e164Unplussed(sanitized, false) && sanitized.length() > LIMIT_NATIONAL_LENGTH) {
                // Happen that the string is not stored with the at the e164 but we can identify that it is an
                // e164 (as we have it with the external dial plan we could be more aggressive checking
                // it is a valid mobile phone string with only N digits)
                sanitized = '+' + sanitized;
                ret = format(sanitized);

                // Remove the + it does not help
                if (ret.startsWith("+")) {
                    ret = ret.substring(1);
                }
                return ret;
            } else if (sanitized.startsWith(prefix)) {
                // Example: "0862345678" becomes "0 " followed by the as-you-type form of
                // "862345678".
                String auxNumber = format(sanitized.substring(prefix.length()));
                ret = prefix + ' ' + auxNumber;
                return ret;
            }
        }
        // Without an external dial plan, or when neither branch applies, the raw input goes to
        // format() with its separators.
        return format(rawNumber);
    }

    /**
     * Check if the string corresponds to a possible phone string in a
     * valid E164 that does not has the + at the beginning
     *
     * @param numberToParse the string to be checked
     * @return true if it corresponds to an E164 number without the + at the beginning
     */
    public boolean e164Unplussed(String numberToParse) {
        return e164Unplussed(numberToParse, true);
    }

    /**
     * The method to add the + sign to a string (to be used to build tel: strings)
     * This won't be applied if the string already has the + or does not fits into a E164 format.
     *
     * @param numberToParse the param to check
     * @return the same string with or without the "+" added at the beginning
     */
    public String e164replussed(String numberToParse) {
        // numberToParse must not be null, since contains is called on it.
        String ret = numberToParse;
        if (!numberToParse.contains("+")) {

            // The value is stripped of separators only when it gets the '+'; otherwise the input
            // comes back untouched. Example: "33 6 12 34 56 78" becomes "+33612345678".
            String aux = '+' + PhoneNumberUtils.stripSeparators(numberToParse);
            if (isE164(aux, true)) {
                return aux;
            }
        }
        return ret;
    }

    /**
     * Check if the string corresponds to a possible phone string in a valid E164 that does not has the +
     * at the beginning. Additionally it checked if the number size limit fits the country format.
     *
     * @param numberToParse the string to be checked
     * @param strict        assume the string is not stripped (we check its size)
     * @return true if it corresponds to an E164 number without the + at the beginning
     */
    private boolean e164Unplussed(String numberToParse, boolean strict) {
        // A number already carrying '+' is never reported as unplussed.
        if (numberToParse.contains("+")) {
            return false;
        }

        // With strict false, a partial number such as "336" passes as the start of the "+33" plan,
        // so callers using that mode add their own length limit.
        String aux = '+' + PhoneNumberUtils.stripSeparators(numberToParse);
        return isE164(aux, strict);
    }

    /**
     * Remove the prefix that we don't want to send to the "+E164" engine
     *
     * @param numberToParse The E164 number to parse
     * @return The number without the prefix
     */
    public String stripPrefix(String numberToParse) {
        String ret = numberToParse;
        // The result is separator-stripped only when the prefix was removed.
        if (prefix != null) {
            String aux = PhoneNumberUtils.stripSeparators(numberToParse);
            if (aux.startsWith(prefix)) {
                ret = aux.substring(prefix.length());
            }
        }
        return ret;
    }

    /**
     * Allows to check if a string corresponds to one of the supported dial plans, e.g the format +[CC] ## ######.
     * (Even if there are not spaces in the proposed string)
     * The dial plan of the default country code is checked first.
     *
     * @param stringToCheck       The string to check
     * @param acceptNonE164String when true the string must have the exact length of the dial plan
     * @return true if the string complies with one of the supported dial plans
     */
    private boolean isE164(String stringToCheck, boolean acceptNonE164String) {
        // The default country's plan is tried first. When the default country code has no entry,
        // the lookup yields an empty format that the non-empty inputs built by callers never
        // match, so the loop decides. Stripping turns "+1 (###) ###-####" into "+1##########", so
        // only dialable characters are compared.
        String currentStrippedFormat = PhoneNumberUtils.stripSeparators(
                supportedIDD.get(this.defaultCountryCode, ""));

        // Check inital config
        if (dryRunString(stringToCheck, currentStrippedFormat, acceptNonE164String)) {
            return true;
        }

        // Browse the whole collection
        int size = supportedIDD.size();

        // SparseArray iterates keys in ascending order and the first plan that fits wins. The
        // default entry is checked again here, which does not change the result.
        for (int i = 0; i < size; i++) {
            int key = supportedIDD.keyAt(i);

            String strippedFormat = PhoneNumberUtils.stripSeparators(supportedIDD.get(key, ""));
            if (dryRunString(stringToCheck, strippedFormat, acceptNonE164String)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Allows to check if a phone number group corresponds to a specific E164 dial plan
     *
     * @param stringToCheck       the string to be checked
     * @param dialplan            the dial plan containing the specified format (# are matched with numbers as well
     *                            as country code numbers)
     * @param acceptNonE164String when true the string must have the exact length of the dial plan
     * @return true if it corresponds the dialplan false otherwise
     */
    private static boolean dryRunString(String stringToCheck, String dialplan, boolean acceptNonE164String) {
        // Walks the plan and the input together: '#' in the plan takes any digit, a digit, '*' or
        // '+' in the plan must appear as is, and any other plan character consumes the input
        // character only when the two are equal. When acceptNonE164String is true the lengths must
        // be equal. Otherwise an input that covers only the start of the plan passes too. Example:
        // "+33612345678" against the plan "+33#########" consumes all 12 characters and matches,
        // and with the flag false "+336" matches as well.
        int stringIndex = 0;
        int planIndex = 0;
        int stringLength = stringToCheck.length();
        int planLength = dialplan.length();

        // Easy case where we know the size themselves and we are happy with the speculation
        if (stringLength != planLength && acceptNonE164String) {
            return false;
        }

        while (stringIndex < stringLength && planIndex < planLength) {
            char planChar = dialplan.charAt(planIndex);
            char stringChar = stringToCheck.charAt(stringIndex);

            if (planChar == '#') {
                if (stringChar < '0' || stringChar > '9') {
                    break;
                }
                stringIndex++;
            } else if ((planChar >= '0' && planChar <= '9') || planChar == '*' || planChar == '+') {
                if (stringChar != planChar) {
                    break;
                }
                stringIndex++;
            } else if (stringChar == planChar) {
                stringIndex++;
            }
            // The plan position always advances, so a plan character the input lacks is skipped,
            // and a plan shorter than the input leaves input characters unconsumed.
            planIndex++;
        }
        // Matches only when every input character was consumed; an unused tail of the plan does
        // not matter.
        return (stringIndex == stringLength);
    }

    /**
     * Tells the class that the APPFoundation has to manage E164 on his own
     *
     * @param externE164 true if the E164 format is handled externally
     */
    public void setExternE164(boolean externE164) {
        this.externE164 = externE164;
    }

    /**
     * Method to set if the phone numbers are managed externally
     *
     * @param dialPlanExtern Flag to indicate if the dial plan managment is extern to the ixound
     *                       (this affects a lot to the way the numbers are formatted)
     */
    public void setExternDialPlan(boolean dialPlanExtern) {
        this.externDialPlan = dialPlanExtern;
        // The flag persists in shared preferences and is reloaded by the constructor, while
        // externE164 is kept in memory only.
        IxoundApplication.storeInSharedPreference(EXTERN_DIAL_PLAN_KEY, dialPlanExtern);
    }

    /**
     * Method to get status of the external dial plan manager
     *
     * @return Flag to indicate if the dial plan managment is extern to the ixound
     * (this affects a lot to the way the numbers are formatted)
     */
    public boolean isExternDialPlan() {
        return externDialPlan;
    }

    /**
     * Allows to reset external fields
     */
    public void resetExternals() {
        setExternE164(false);
        setExternDialPlan(false);
    }

    /**
     * Method to obtian a dialable number in real time.
     * If the dial plan or E164 is managed externally the number is only stripped of its separators,
     * otherwise it is converted as a LANDLINE number.
     *
     * @param num the numberstring to be dialed
     * @param ct  the conversion type (the LANDLINE conversion is always applied)
     * @return the dialable number string
     */
    public String dialableNumber(String num, convertType ct) {
        // Either external flag skips conversion entirely and only removes separators.
        if (externDialPlan) {
            return PhoneNumberUtils.stripSeparators(num);
        } else if (externE164) {
            return PhoneNumberUtils.stripSeparators(num);
        }

        // ct is ignored. Conversion uses this instance's region and flags.
        return convert(num, convertType.LANDLINE, true);
    }


    /*
     ******************************************************************************************
     * IIIII   NN    N  II  TTTTTTTTTTT   IIIII   AAAAA   LL         II   ZZZZZZZZZZZZZ    *
     *   II    N N   N  II      TT        II    AA   AA  LL         II          Z  EEEEEEE  *
     *   II    N NN  N  II      TT        II    AAAAAAA  LL         II         Z   EE       *
     *   II    N  N N  II      TT         II    AA   AA  LL         II       Z     EE       *
     *   II    N   NN  II      TT         II    AA   AA  LLLLLLLLL  II   ZZZZZZZZZZ       *
     ******************************************************************************************
     */
    static {
        // Keys are country calling codes. In each plan '#' stands for one digit, and spaces,
        // parentheses and hyphens are stripped before comparison.
        supportedIDD.put(54, "+54## #### ####");
        supportedIDD.put(43, "+43 ############");
        supportedIDD.put(61, "+61 # #### ####");
        supportedIDD.put(32, "+32 ## ## ## ##");
        supportedIDD.put(55, "+55 ## #### ####");
        supportedIDD.put(1, "+1 (###) ###-####");
        supportedIDD.put(41, "+41 ## #######");
        supportedIDD.put(86, "+86 ### ########");
        supportedIDD.put(49, "+49 ###########");
        supportedIDD.put(45, "+45 ## ######");
        supportedIDD.put(34, "+34 #########");
        supportedIDD.put(358, "+358 #############");
        supportedIDD.put(33, "+33 # ## ## ## ##");
        supportedIDD.put(44, "+44 ##########");
        supportedIDD.put(299, "+299 ## ## ##");
        supportedIDD.put(30, "+30 ##########");
        supportedIDD.put(852, "+852 ########");
        supportedIDD.put(62, "+62 ##########");
        supportedIDD.put(353, "+353 ##########");
        supportedIDD.put(972, "+972 # ########");
        supportedIDD.put(91, "+91 ##########");
        supportedIDD.put(354, "+354 #########");
        supportedIDD.put(39, "+39 ##########");
        supportedIDD.put(81, "+81 ############");
        supportedIDD.put(82, "+82 ###########");
        supportedIDD.put(352, "+352 ###########");
        supportedIDD.put(52, "+52 ### #######");
        supportedIDD.put(31, "+31 ##########");
        supportedIDD.put(47, "+47 ########");
        supportedIDD.put(64, "+64 #########");
        supportedIDD.put(48, "+48 ############");
        supportedIDD.put(351, "+351 #########");
        supportedIDD.put(7, "+7 ############");
        supportedIDD.put(46, "+46 ### ### ###");
        supportedIDD.put(65, "+65 ########");
        supportedIDD.put(503, "+503 #### ####");
        supportedIDD.put(90, "+90 ### #######");
        supportedIDD.put(886, "+886 ##########");
        supportedIDD.put(27, "+27 #########");
    }
}
