/*
 * Keeps a static registry of the engine's built-in scalar functions, filled once when the class
 * initializes. Static blocks fill three maps with upper-cased keys: name to FunctionEntry,
 * name-plus-parameter-types key to Signature, and name to a short id. Alias rows then reuse an
 * existing entry and its id under a second name. Query code looks up a function by its upper-cased
 * name to check a call's signature, get its result type, size and scale, and build its
 * ExpressionNode. Switches on the ids group functions by how they treat null, collation, locale
 * and determinism, and map an id back to its entry.
 */
package com.torvevia.datafederator.server.engine.executor.functions;

import com.torvevia.datafederator.server.engine.ExpressionNode;
import com.torvevia.datafederator.server.engine.common.QueryContext;
import com.torvevia.datafederator.server.legacycore.LSJdbcHelper;
import com.torvevia.datafederator.server.legacycore.LeSelectException;
import com.torvevia.datafederator.server.util.collate.Collation;
import com.torvevia.datafederator.spi.wrapper.WrapperTypes;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Repository of built-in functions. It is a singleton implemented through a static class. It has methods to select any
 * built-in function or signature by name, and to instantiate an {@link ExpressionNode}
 * <p>
 * Alias functions are entered as specified in the <code>ALIAS_FUNCTIONS</code> String array.
 */
public class FunctionRepository {

    /**
     * This enumeration helps to get function category key. You can get a function category key using
     * FunctionRepository.FunctionCategories.<NAME>.getFunctionCategoryKey(), where NAME stands for enumeration member.
     */
    public enum FunctionCategories {
        /**
         * NUMERIC Function category.
         */
        NUMERIC("NUMERIC_FUNCTION_CATEGORY"),
        /**
         * STRING Function category.
         */
        STRING("STRING_FUNCTION_CATEGORY"),
        /**
         * SYSTEM Function category.
         */
        SYSTEM("SYSTEM_FUNCTION_CATEGORY"),
        /**
         * DATETIME Function category.
         */
        DATETIME("DATETIME_FUNCTION_CATEGORY"),
        /**
         * CONVERSION Function category.
         */
        CONVERSION("CONVERSION_FUNCTION_CATEGORY"),
        /**
         * OTHER Function category.
         */
        OTHER("OTHER_FUNCTION_CATEGORY");

        /**
         * Key string each constant supplies through its constructor; within this enum only
         * getFunctionCategoryKey reads it, and nothing reassigns it after construction.
         */
        private String categoryKey;

        /**
         * Enum constructors are implicitly private, so the six constants above are the only
         * instances, each binding its own key.
         */
        private FunctionCategories(String categoryKey) {
            this.categoryKey = categoryKey;
        }

        /**
         * Returns function category key.
         * 
         * @return function category key as a <code>String</code>.
         */
        String getFunctionCategoryKey() {
            // Package-private, so only classes in this package can read the key; it is the exact
            // string the constant was declared with.
            return categoryKey;
        }
    }

    /**
     * Each element is the result of a function class's static getFunctionEntry, evaluated once
     * during class initialization. The array drives the first registration loop, so its order
     * decides which entry is kept when two elements share an upper-cased name: TreeMap.put keeps
     * the later one. A function whose entry is not listed here has no name-based lookup, even if
     * it has an id and a case in getFunctionEntry. The grouping comments inside the array are only
     * labels and play no part in registration.
     */
    private static final FunctionEntry[] BUILT_IN_FUNCTIONS = new FunctionEntry[] { FunctionConcat.getFunctionEntry(),
            // String
            FunctionIsLike.getFunctionEntry(), FunctionLPad.getFunctionEntry(), FunctionLTrim.getFunctionEntry(),
            FunctionTrim.getFunctionEntry(), FunctionLeftStr.getFunctionEntry(), FunctionLen.getFunctionEntry(),
            FunctionPermute.getFunctionEntry(), FunctionPos.getFunctionEntry(), FunctionRPad.getFunctionEntry(),
            FunctionRPos.getFunctionEntry(), FunctionRTrim.getFunctionEntry(), FunctionRightStr.getFunctionEntry(),
            // Conversion
            FunctionMin.getFunctionEntry(), FunctionToBoolean.getFunctionEntry(), FunctionToDate.getFunctionEntry(),
            FunctionToDouble.getFunctionEntry(), FunctionToDecimal.getFunctionEntry(),
            FunctionToInteger.getFunctionEntry(), FunctionToString.getFunctionEntry(),
            FunctionToTime.getFunctionEntry(), FunctionToNull.getFunctionEntry(),
            FunctionToTimestamp.getFunctionEntry(), FunctionToUpper.getFunctionEntry(),
            FunctionToLower.getFunctionEntry(),
            // System
            FunctionIfElse.getFunctionEntry(), FunctionNvl.getFunctionEntry(),
            FunctionValueIfElse.getFunctionEntry(), FunctionSubstring.getFunctionEntry(),
            FunctionIncrementDays.getFunctionEntry(), FunctionDecrementDays.getFunctionEntry(),

            // Numeric
            FunctionAbs.getFunctionEntry(), FunctionAcos.getFunctionEntry(), FunctionAsin.getFunctionEntry(),
            FunctionAtan.getFunctionEntry(), FunctionAtan2.getFunctionEntry(), FunctionCeiling.getFunctionEntry(),
            FunctionCos.getFunctionEntry(), FunctionCot.getFunctionEntry(), FunctionDegrees.getFunctionEntry(),
            FunctionExp.getFunctionEntry(), FunctionFloor.getFunctionEntry(), FunctionLog.getFunctionEntry(),
            FunctionLog10.getFunctionEntry(), FunctionMod.getFunctionEntry(), FunctionPi.getFunctionEntry(),
            FunctionPower.getFunctionEntry(), FunctionRadians.getFunctionEntry(), FunctionRand.getFunctionEntry(),
            FunctionRound.getFunctionEntry(), FunctionSign.getFunctionEntry(), FunctionSin.getFunctionEntry(),
            FunctionSqrt.getFunctionEntry(), FunctionTan.getFunctionEntry(), FunctionTrunc.getFunctionEntry(),

            // String
            FunctionInsert.getFunctionEntry(), FunctionRepeat.getFunctionEntry(), FunctionSpace.getFunctionEntry(),
            FunctionChar.getFunctionEntry(), FunctionAscii.getFunctionEntry(),

            // DateTime
            FunctionDayName.getFunctionEntry(), FunctionDayOfMonth.getFunctionEntry(),
            FunctionDayOfWeek.getFunctionEntry(), FunctionDayOfYear.getFunctionEntry(), FunctionHour.getFunctionEntry(),
            FunctionMinute.getFunctionEntry(), FunctionMonth.getFunctionEntry(), FunctionMonthName.getFunctionEntry(),
            FunctionSecond.getFunctionEntry(), FunctionWeek.getFunctionEntry(), FunctionYear.getFunctionEntry(),

            FunctionQuarter.getFunctionEntry(),
            FunctionTimestampAdd.getFunctionEntry(), FunctionTimestampDiff.getFunctionEntry(),

            FunctionDayName.getFunctionEntry(), FunctionDayOfMonth.getFunctionEntry(),
            FunctionDayOfWeek.getFunctionEntry(), FunctionDayOfYear.getFunctionEntry(), FunctionHour.getFunctionEntry(),
            FunctionMinute.getFunctionEntry(), FunctionMonth.getFunctionEntry(), FunctionMonthName.getFunctionEntry(),
            FunctionSecond.getFunctionEntry(), FunctionWeek.getFunctionEntry(), FunctionYear.getFunctionEntry(),
            FunctionQuarter.getFunctionEntry(),

            // DataQuality
            FunctionPermuteGroups.getFunctionEntry(), FunctionMatch.getFunctionEntry(),
            FunctionReplaceStringExp.getFunctionEntry(), FunctionReplace.getFunctionEntry(),
            FunctionContainsOnlyDigits.getFunctionEntry(), FunctionHexaToInt.getFunctionEntry(),
            FunctionIntToHexa.getFunctionEntry(),

            // Reserved
            FunctionConvertDate.getFunctionEntry(),

            // Database - tec
            FunctionCurdate.getFunctionEntry(), FunctionCurtime.getFunctionEntry(), FunctionNow.getFunctionEntry(),
            FunctionDatabase.getFunctionEntry(), FunctionUser.getFunctionEntry(), FunctionCatalog.getFunctionEntry(),
            FunctionSchema.getFunctionEntry(),

            // localized
            FunctionToBooleanL.getFunctionEntry(), FunctionToDoubleL.getFunctionEntry(),
            FunctionToDecimalL.getFunctionEntry(), FunctionToIntegerL.getFunctionEntry(),
            FunctionToStringL.getFunctionEntry(), FunctionToTimeL.getFunctionEntry(), FunctionDayNameL.getFunctionEntry(),
            FunctionMonthNameL.getFunctionEntry(), FunctionDayOfWeekL.getFunctionEntry(), FunctionWeekL.getFunctionEntry(),

    };

    // INTERNAL ID
    // Mapping "function name"->"internal id"
    private static final Map INTERNAL_IDS_FUNCTIONS = new TreeMap();

    /**
     * (short) Id of the IFELSE prototype function 0
     */
    public static final short IF_ELSE = 5;
    /**
     * (short) Id of the IS_LIKE prototype function 0
     */
    public static final short IS_LIKE = 10;

    /**
     * (short) Id of the LEFTSTR prototype function 0
     */
    public static final short LEFTSTR = 15;

    /**
     * (short) Id of the LEN prototype function 0
     */
    public static final short LEN = 20;

    /**
     * (short) Id of the LPAD prototype function 0
     */
    public static final short LPAD = 25;

    /**
     * (short) Id of the LTRIM prototype function 0
     */
    public static final short LTRIM = 30;

    /**
     * (short) Id of the TRIM prototype function 0
     */
    public static final short TRIM = 31;

    /**
     * (short) Id of the MIN prototype function 0
     */
    public static final short MIN = 35;

    /**
     * (short) Id of the CONCAT prototype function 0
     */
    public static final short CONCAT = 0;

    /**
     * (short) Id of the PERMUTE prototype function 0
     */
    public static final short PERMUTE = 40;

    /**
     * (short) Id of the POS prototype function 0
     */
    public static final short POS = 45;

    /**
     * (short) Id of the RPAD prototype function 0
     */
    public static final short RPAD = 50;

    /**
     * (short) Id of the RPOS prototype function 0
     */
    public static final short RPOS = 55;

    /**
     * (short) Id of the RTRIM prototype function 0
     */
    public static final short RTRIM = 60;

    /**
     * (short) Id of the RIGHTSTR prototype function 0
     */
    public static final short RIGHTSTR = 61;

    /**
     * (short) Id of the STR prototype function 0
     */
    public static final short STR = 65;

    /**
     * (short) Id of the TO_BOOLEAN prototype function 0
     */
    public static final short TO_BOOLEAN = 75;

    /**
     * (short) Id of the TO_DATE prototype function 0
     */
    public static final short TO_DATE = 80;

    /**
     * (short) Id of the TO_DECIMAL prototype function 0
     */
    public static final short TO_DECIMAL = 85;

    /**
     * (short) Id of the TO_DOUBLE prototype function 0
     */
    public static final short TO_DOUBLE = 90;

    /**
     * (short) Id of the TO_INTEGER prototype function 0
     */
    public static final short TO_INTEGER = 95;

    /**
     * (short) Id of the TO_LOWER prototype function 0
     */
    public static final short TO_LOWER = 100;

    /**
     * (short) Id of the TO_NULL prototype function 0
     */
    public static final short TO_NULL = 105;

    /**
     * (short) Id of the TO_STRING prototype function 0
     */
    public static final short TO_STRING = 110;

    /**
     * (short) Id of the TO_TIME prototype function 0
     */
    public static final short TO_TIME = 115;

    /**
     * (short) Id of the TO_TIMESTAMP prototype function 0
     */
    public static final short TO_TIMESTAMP = 120;

    /**
     * (short) Id of the TO_UPPER prototype function 0
     */
    public static final short TO_UPPER = 125;

    /**
     * (short) Id of the VAL prototype function 0
     */
    public static final short VAL = 130;

    /**
     * (short) Id of the NVL prototype function 0
     */
    public static final short NVL = 151;

    /**
     * (short) Id of the VALUE_IF_ELSE prototype function 0
     */
    public static final short VALUE_IF_ELSE = 154;

    /**
     * (short) Id of the SUBSTRING prototype function 0
     */
    public static final short SUBSTRING = 155;

    /**
     * (short) Id of the INCREMENT_DAYS prototype function 0
     */
    public static final short INCREMENT_DAYS = 156;

    /**
     * (short) Id of the DECREMENT_DAYS prototype function 0
     */
    public static final short DECREMENT_DAYS = 157;

    /**
     * (short) Id of the PERMUTE_GROUPS prototype function 0
     */
    public static final short PERMUTE_GROUPS = 160;

    /**
     * (short) Id of the REPLACE prototype function 0
     */
    public static final short REPLACE = 161;

    /**
     * (short) Id of the REPLACE_STRING_EXP prototype function 0
     */
    public static final short REPLACE_STRING_EXP = 162;

    /**
     * (short) Id of the MATCH prototype function 0
     */
    public static final short MATCH = 163;

    /**
     * (short) Id of the CONTAINS_ONLY_DIGITS prototype function 0
     */
    public static final short CONTAINS_ONLY_DIGITS = 170;

    /**
     * (short) Id of the HEXA_TO_INT prototype function 0
     */
    public static final short HEXA_TO_INT = 180;

    /**
     * (short) Id of the INT_TO_HEXA prototype function 0
     */
    public static final short INT_TO_HEXA = 181;

    /**
     * (short) Id of the CONVERT_DATE function 0
     */
    public static final short CONVERT_DATE = 201;

    // Numerics
    public static final short ABS = 300;

    /**
     * Ids are grouped by hundreds: numeric functions from 300, string ones from 400, date-time
     * from 500, session and database values from 521, localized conversions from 600. Each value
     * must differ from every other id, because the switches below use these constants as case
     * labels and two equal labels in one switch do not compile. They must also fit in a short,
     * since they are stored as Short.
     */
    public static final short ACOS = 301;

    public static final short ASIN = 302;

    public static final short ATAN = 303;

    public static final short ATAN2 = 304;

    public static final short CEILING = 305;

    public static final short COS = 306;

    public static final short COT = 307;

    public static final short DEGREES = 308;

    public static final short EXP = 309;

    public static final short FLOOR = 310;

    public static final short LOG = 311;

    public static final short LOG10 = 312;

    public static final short MOD = 313;

    public static final short PI = 314;

    public static final short POWER = 315;

    public static final short RADIANS = 316;

    public static final short RAND = 317;

    public static final short ROUND = 318;

    public static final short SIGN = 319;

    public static final short SIN = 320;

    public static final short SQRT = 321;

    public static final short TAN = 322;

    public static final short TRUNC = 323;

    // Strings
    public static final short INSERT = 401;

    /**
     * String ids continue in the 400 block; INSERT, REPEAT, SPACE and CHAR each have their own
     * size rule in the STRING branch of getResultSize.
     */
    public static final short REPEAT = 402;

    public static final short SPACE = 403;

    public static final short CHAR = 404;

    public static final short ASCII = 405;

    // Date time
    public static final short DAY_NAME = 501;

    /**
     * DAY_NAME and MONTH_NAME are the date-time ids dispatched from the STRING branch of
     * getResultSize; the numeric parts such as HOUR and YEAR have no size rule there.
     */
    public static final short DAY_OF_MONTH = 502;

    public static final short DAY_OF_WEEK = 503;

    public static final short DAY_OF_YEAR = 504;

    public static final short HOUR = 505;

    public static final short MINUTE = 506;

    public static final short MONTH = 507;

    public static final short MONTH_NAME = 508;

    public static final short SECOND = 509;

    public static final short WEEK = 510;

    public static final short YEAR = 511;

    public static final short QUARTER = 512;

    public static final short TIMESTAMP_ADD = 513;

    public static final short TIMESTAMP_DIFF = 514;

    // Database
    public static final short CURDATE = 521;

    /**
     * Together with CURDATE, the ids 521 to 527 are exactly those for which isDeterministic
     * returns false; another id of this kind needs a case there as well.
     */
    public static final short CURTIME = 522;

    public static final short NOW = 523;

    public static final short DATABASE = 524;

    public static final short USER = 525;

    public static final short CATALOG = 526;

    public static final short SCHEMA = 527;

    // localized conversions
    public static final short TO_DATE_L = 601;

    /**
     * The localized ids run from 601 to 640 and 665 to 675; isLocaleSensitive returns true for
     * each of these twelve constants and for no other id.
     */
    public static final short TO_TIME_L = 605;

    public static final short TO_TIMESTAMP_L = 610;

    public static final short TO_BOOLEAN_L = 615;

    public static final short TO_DECIMAL_L = 620;

    public static final short TO_DOUBLE_L = 625;

    public static final short TO_STRING_L = 630;

    public static final short DAY_NAME_L = 635;

    public static final short MONTH_NAME_L = 640;

    public static final short TO_INTEGER_L = 665;

    public static final short DAY_OF_WEEK_L = 670;

    public static final short WEEK_L = 675;

    static {
        // Keys are upper-cased with Locale.ENGLISH so that the map does not depend on the JVM's
        // default locale; under a Turkish default, for example, the lowercase i in isLike would
        // become a dotted capital and the key would no longer match ISLIKE. Every name passed to
        // getFunctionId must therefore already be upper-cased the same way. Values are boxed Short
        // objects that getFunctionId unboxes.
        INTERNAL_IDS_FUNCTIONS.put("concat".toUpperCase(Locale.ENGLISH), new Short(CONCAT));
        INTERNAL_IDS_FUNCTIONS.put("isLike".toUpperCase(Locale.ENGLISH), new Short(IS_LIKE));
        INTERNAL_IDS_FUNCTIONS.put("lPad".toUpperCase(Locale.ENGLISH), new Short(LPAD));
        INTERNAL_IDS_FUNCTIONS.put("lTrim".toUpperCase(Locale.ENGLISH), new Short(LTRIM));
        INTERNAL_IDS_FUNCTIONS.put("trim".toUpperCase(Locale.ENGLISH), new Short(TRIM));
        INTERNAL_IDS_FUNCTIONS.put("leftStr".toUpperCase(Locale.ENGLISH), new Short(LEFTSTR));
        INTERNAL_IDS_FUNCTIONS.put("len".toUpperCase(Locale.ENGLISH), new Short(LEN));
        INTERNAL_IDS_FUNCTIONS.put("permute".toUpperCase(Locale.ENGLISH), new Short(PERMUTE));
        INTERNAL_IDS_FUNCTIONS.put("pos".toUpperCase(Locale.ENGLISH), new Short(POS));
        INTERNAL_IDS_FUNCTIONS.put("rPad".toUpperCase(Locale.ENGLISH), new Short(RPAD));
        INTERNAL_IDS_FUNCTIONS.put("rPos".toUpperCase(Locale.ENGLISH), new Short(RPOS));
        INTERNAL_IDS_FUNCTIONS.put("rTrim".toUpperCase(Locale.ENGLISH), new Short(RTRIM));
        INTERNAL_IDS_FUNCTIONS.put("rightStr".toUpperCase(Locale.ENGLISH), new Short(RIGHTSTR));
        INTERNAL_IDS_FUNCTIONS.put("min".toUpperCase(Locale.ENGLISH), new Short(MIN));
        INTERNAL_IDS_FUNCTIONS.put("toBoolean".toUpperCase(Locale.ENGLISH), new Short(TO_BOOLEAN));
        INTERNAL_IDS_FUNCTIONS.put("toDate".toUpperCase(Locale.ENGLISH), new Short(TO_DATE));
        INTERNAL_IDS_FUNCTIONS.put("toDouble".toUpperCase(Locale.ENGLISH), new Short(TO_DOUBLE));
        INTERNAL_IDS_FUNCTIONS.put("toDecimal".toUpperCase(Locale.ENGLISH), new Short(TO_DECIMAL));
        INTERNAL_IDS_FUNCTIONS.put("toInteger".toUpperCase(Locale.ENGLISH), new Short(TO_INTEGER));
        INTERNAL_IDS_FUNCTIONS.put("toTime".toUpperCase(Locale.ENGLISH), new Short(TO_TIME));
        INTERNAL_IDS_FUNCTIONS.put("toNull".toUpperCase(Locale.ENGLISH), new Short(TO_NULL));
        INTERNAL_IDS_FUNCTIONS.put("toTimestamp".toUpperCase(Locale.ENGLISH), new Short(TO_TIMESTAMP));
        INTERNAL_IDS_FUNCTIONS.put("toString".toUpperCase(Locale.ENGLISH), new Short(TO_STRING));
        INTERNAL_IDS_FUNCTIONS.put("toUpper".toUpperCase(Locale.ENGLISH), new Short(TO_UPPER));
        INTERNAL_IDS_FUNCTIONS.put("toLower".toUpperCase(Locale.ENGLISH), new Short(TO_LOWER));
        // ifElse, nvl and valueIfElse are the three ids for which propagatesNull returns false,
        // which lets getResultSize size them even when an argument has size 0.
        INTERNAL_IDS_FUNCTIONS.put("ifElse".toUpperCase(Locale.ENGLISH), new Short(IF_ELSE));
        INTERNAL_IDS_FUNCTIONS.put("nvl".toUpperCase(Locale.ENGLISH), new Short(NVL));
        INTERNAL_IDS_FUNCTIONS.put("valueIfElse".toUpperCase(Locale.ENGLISH), new Short(VALUE_IF_ELSE));
        INTERNAL_IDS_FUNCTIONS.put("substring".toUpperCase(Locale.ENGLISH), new Short(SUBSTRING));
        INTERNAL_IDS_FUNCTIONS.put("incrementDays".toUpperCase(Locale.ENGLISH), new Short(INCREMENT_DAYS));
        INTERNAL_IDS_FUNCTIONS.put("decrementDays".toUpperCase(Locale.ENGLISH), new Short(DECREMENT_DAYS));

        // Numeric names map into the 300 block; the second static block later gives TRUNC's id 323
        // to the alias truncate as well.
        INTERNAL_IDS_FUNCTIONS.put("abs".toUpperCase(Locale.ENGLISH), new Short(ABS));
        INTERNAL_IDS_FUNCTIONS.put("acos".toUpperCase(Locale.ENGLISH), new Short(ACOS));
        INTERNAL_IDS_FUNCTIONS.put("asin".toUpperCase(Locale.ENGLISH), new Short(ASIN));
        INTERNAL_IDS_FUNCTIONS.put("atan".toUpperCase(Locale.ENGLISH), new Short(ATAN));
        INTERNAL_IDS_FUNCTIONS.put("atan2".toUpperCase(Locale.ENGLISH), new Short(ATAN2));
        INTERNAL_IDS_FUNCTIONS.put("ceiling".toUpperCase(Locale.ENGLISH), new Short(CEILING));
        INTERNAL_IDS_FUNCTIONS.put("cos".toUpperCase(Locale.ENGLISH), new Short(COS));
        INTERNAL_IDS_FUNCTIONS.put("cot".toUpperCase(Locale.ENGLISH), new Short(COT));
        INTERNAL_IDS_FUNCTIONS.put("degrees".toUpperCase(Locale.ENGLISH), new Short(DEGREES));
        INTERNAL_IDS_FUNCTIONS.put("exp".toUpperCase(Locale.ENGLISH), new Short(EXP));
        INTERNAL_IDS_FUNCTIONS.put("floor".toUpperCase(Locale.ENGLISH), new Short(FLOOR));
        INTERNAL_IDS_FUNCTIONS.put("log".toUpperCase(Locale.ENGLISH), new Short(LOG));
        INTERNAL_IDS_FUNCTIONS.put("log10".toUpperCase(Locale.ENGLISH), new Short(LOG10));
        INTERNAL_IDS_FUNCTIONS.put("mod".toUpperCase(Locale.ENGLISH), new Short(MOD));
        INTERNAL_IDS_FUNCTIONS.put("pi".toUpperCase(Locale.ENGLISH), new Short(PI));
        INTERNAL_IDS_FUNCTIONS.put("power".toUpperCase(Locale.ENGLISH), new Short(POWER));
        INTERNAL_IDS_FUNCTIONS.put("radians".toUpperCase(Locale.ENGLISH), new Short(RADIANS));
        INTERNAL_IDS_FUNCTIONS.put("rand".toUpperCase(Locale.ENGLISH), new Short(RAND));
        INTERNAL_IDS_FUNCTIONS.put("round".toUpperCase(Locale.ENGLISH), new Short(ROUND));
        INTERNAL_IDS_FUNCTIONS.put("sign".toUpperCase(Locale.ENGLISH), new Short(SIGN));
        INTERNAL_IDS_FUNCTIONS.put("sin".toUpperCase(Locale.ENGLISH), new Short(SIN));
        INTERNAL_IDS_FUNCTIONS.put("sqrt".toUpperCase(Locale.ENGLISH), new Short(SQRT));
        INTERNAL_IDS_FUNCTIONS.put("tan".toUpperCase(Locale.ENGLISH), new Short(TAN));
        INTERNAL_IDS_FUNCTIONS.put("trunc".toUpperCase(Locale.ENGLISH), new Short(TRUNC));

        INTERNAL_IDS_FUNCTIONS.put("insert".toUpperCase(Locale.ENGLISH), new Short(INSERT));
        INTERNAL_IDS_FUNCTIONS.put("repeat".toUpperCase(Locale.ENGLISH), new Short(REPEAT));
        INTERNAL_IDS_FUNCTIONS.put("space".toUpperCase(Locale.ENGLISH), new Short(SPACE));
        INTERNAL_IDS_FUNCTIONS.put("char".toUpperCase(Locale.ENGLISH), new Short(CHAR));
        INTERNAL_IDS_FUNCTIONS.put("ascii".toUpperCase(Locale.ENGLISH), new Short(ASCII));

        // Camel-cased and lower-case spellings end up alike after upper-casing, so dayName becomes
        // DAYNAME and timestampadd becomes TIMESTAMPADD.
        INTERNAL_IDS_FUNCTIONS.put("dayName".toUpperCase(Locale.ENGLISH), new Short(DAY_NAME));
        INTERNAL_IDS_FUNCTIONS.put("dayOfMonth".toUpperCase(Locale.ENGLISH), new Short(DAY_OF_MONTH));
        INTERNAL_IDS_FUNCTIONS.put("dayOfWeek".toUpperCase(Locale.ENGLISH), new Short(DAY_OF_WEEK));
        INTERNAL_IDS_FUNCTIONS.put("dayOfYear".toUpperCase(Locale.ENGLISH), new Short(DAY_OF_YEAR));
        INTERNAL_IDS_FUNCTIONS.put("hour".toUpperCase(Locale.ENGLISH), new Short(HOUR));
        INTERNAL_IDS_FUNCTIONS.put("minute".toUpperCase(Locale.ENGLISH), new Short(MINUTE));
        INTERNAL_IDS_FUNCTIONS.put("month".toUpperCase(Locale.ENGLISH), new Short(MONTH));
        INTERNAL_IDS_FUNCTIONS.put("monthName".toUpperCase(Locale.ENGLISH), new Short(MONTH_NAME));
        INTERNAL_IDS_FUNCTIONS.put("second".toUpperCase(Locale.ENGLISH), new Short(SECOND));
        INTERNAL_IDS_FUNCTIONS.put("week".toUpperCase(Locale.ENGLISH), new Short(WEEK));
        INTERNAL_IDS_FUNCTIONS.put("year".toUpperCase(Locale.ENGLISH), new Short(YEAR));
        INTERNAL_IDS_FUNCTIONS.put("quarter".toUpperCase(Locale.ENGLISH), new Short(QUARTER));
        INTERNAL_IDS_FUNCTIONS.put("timestampadd".toUpperCase(Locale.ENGLISH), new Short(TIMESTAMP_ADD));
        INTERNAL_IDS_FUNCTIONS.put("timestampdiff".toUpperCase(Locale.ENGLISH), new Short(TIMESTAMP_DIFF));

        // Data-quality names map to the 160 to 181 range; permuteGroups and replace also have size
        // rules in getResultSize.
        INTERNAL_IDS_FUNCTIONS.put("containsOnlyDigits".toUpperCase(Locale.ENGLISH), new Short(CONTAINS_ONLY_DIGITS));
        INTERNAL_IDS_FUNCTIONS.put("permuteGroups".toUpperCase(Locale.ENGLISH), new Short(PERMUTE_GROUPS));
        INTERNAL_IDS_FUNCTIONS.put("match".toUpperCase(Locale.ENGLISH), new Short(MATCH));
        INTERNAL_IDS_FUNCTIONS.put("replace".toUpperCase(Locale.ENGLISH), new Short(REPLACE));
        INTERNAL_IDS_FUNCTIONS.put("replaceStringExp".toUpperCase(Locale.ENGLISH), new Short(REPLACE_STRING_EXP));
        INTERNAL_IDS_FUNCTIONS.put("hexaToInt".toUpperCase(Locale.ENGLISH), new Short(HEXA_TO_INT));
        INTERNAL_IDS_FUNCTIONS.put("intToHexa".toUpperCase(Locale.ENGLISH), new Short(INT_TO_HEXA));

        INTERNAL_IDS_FUNCTIONS.put("convertDate".toUpperCase(Locale.ENGLISH), new Short(CONVERT_DATE));

        // These seven names map to the ids 521 to 527, which isDeterministic reports as
        // non-deterministic.
        INTERNAL_IDS_FUNCTIONS.put("curdate".toUpperCase(Locale.ENGLISH), new Short(CURDATE));
        INTERNAL_IDS_FUNCTIONS.put("curtime".toUpperCase(Locale.ENGLISH), new Short(CURTIME));
        INTERNAL_IDS_FUNCTIONS.put("now".toUpperCase(Locale.ENGLISH), new Short(NOW));
        INTERNAL_IDS_FUNCTIONS.put("database".toUpperCase(Locale.ENGLISH), new Short(DATABASE));
        INTERNAL_IDS_FUNCTIONS.put("user".toUpperCase(Locale.ENGLISH), new Short(USER));
        INTERNAL_IDS_FUNCTIONS.put("catalog".toUpperCase(Locale.ENGLISH), new Short(CATALOG));
        INTERNAL_IDS_FUNCTIONS.put("schema".toUpperCase(Locale.ENGLISH), new Short(SCHEMA));

        // Localized names carry an L suffix, so toStringL upper-cases to TOSTRINGL, a key distinct
        // from TOSTRING; the alias strl later reuses this TO_STRING_L id.
        INTERNAL_IDS_FUNCTIONS.put("toBooleanL".toUpperCase(Locale.ENGLISH), new Short(TO_BOOLEAN_L));
        INTERNAL_IDS_FUNCTIONS.put("toDoubleL".toUpperCase(Locale.ENGLISH), new Short(TO_DOUBLE_L));
        INTERNAL_IDS_FUNCTIONS.put("toDecimalL".toUpperCase(Locale.ENGLISH), new Short(TO_DECIMAL_L));
        INTERNAL_IDS_FUNCTIONS.put("toIntegerL".toUpperCase(Locale.ENGLISH), new Short(TO_INTEGER_L));
        INTERNAL_IDS_FUNCTIONS.put("toStringL".toUpperCase(Locale.ENGLISH), new Short(TO_STRING_L));
        INTERNAL_IDS_FUNCTIONS.put("toTimeL".toUpperCase(Locale.ENGLISH), new Short(TO_TIME_L));
        INTERNAL_IDS_FUNCTIONS.put("dayNameL".toUpperCase(Locale.ENGLISH), new Short(DAY_NAME_L));
        INTERNAL_IDS_FUNCTIONS.put("monthNameL".toUpperCase(Locale.ENGLISH), new Short(MONTH_NAME_L));
        INTERNAL_IDS_FUNCTIONS.put("dayOfWeekL".toUpperCase(Locale.ENGLISH), new Short(DAY_OF_WEEK_L));
        INTERNAL_IDS_FUNCTIONS.put("weekL".toUpperCase(Locale.ENGLISH), new Short(WEEK_L));
    }

    /**
     * This is a map containing the copies of built-in <code>FunctionEntry</code> instances. This map can be read from
     * to create instances of supported functions.
     */
    private static final Map MAP_FUNCTION_ENTRIES = new TreeMap();

    /**
     * This is a map containing the copies of DataFederator function signatures. This map can be read from to verify if
     * a signature is supported.
     */
    private static final Map MAP_FUNCTION_SIGNATURES = new TreeMap();

    /**
     * Each row reads: original name, alias name, then one or more signature strings giving result
     * type, name and parenthesized parameter types. The second static block parses these strings
     * and registers them under the alias only; the original keeps its own signatures. The trunc
     * row, for instance, yields six Signatures named truncate. The original name must already be
     * registered in both MAP_FUNCTION_ENTRIES and INTERNAL_IDS_FUNCTIONS, because the alias copies
     * that entry and that id. This class reads the array only during initialization.
     */
    public static final String[][] ALIAS_FUNCTIONS = {

            // trunc
            { "trunc", "truncate", "DOUBLE trunc(DOUBLE, INTEGER)", "INTEGER trunc(INTEGER, INTEGER)",
                    "DECIMAL trunc(DECIMAL, INTEGER)", "DOUBLE trunc(DOUBLE)", "INTEGER trunc(INTEGER)",
                    "DECIMAL trunc(DECIMAL)" },

            // change name only
            { "toLower", "lcase", "STRING toLower(STRING)" }, { "toUpper", "ucase", "STRING toUpper(STRING)" },
            { "leftStr", "left", "STRING leftStr(STRING, INTEGER)" },
            { "rightStr", "right", "STRING rightStr(STRING, INTEGER)" }, { "len", "length", "INTEGER len(STRING)" },
            { "pos", "locate", "INTEGER pos(STRING, STRING)", "INTEGER pos(STRING, STRING, INTEGER)" },

            // toString
            { "toString", "str", "STRING toString(BOOLEAN)", "STRING toString(DATE)", "STRING toString(DECIMAL)",
                    "STRING toString(DOUBLE)", "STRING toString(INTEGER)", "STRING toString(NULL)",
                    "STRING toString(STRING)", "STRING toString(TIME)", "STRING toString(TIMESTAMP)" },

            // toStringL
            {
                    "toStringL",
                    "strl",
                    "STRING toStringL(BOOLEAN, STRING)",
                    "STRING toStringL(DATE, STRING)", "STRING toStringL(DECIMAL, STRING)",
                    "STRING toStringL(DOUBLE, STRING)", "STRING toStringL(INTEGER, STRING)",
                    "STRING toStringL(TIME, STRING)", "STRING toStringL(TIMESTAMP, STRING)", },

            // toDecimal
            { "toDecimal", "val", "DECIMAL toDecimal(STRING)" },

            // toDecimalL
            { "toDecimalL", "vall", "DECIMAL toDecimalL(STRING, STRING)" },

            // nvl
            { "nvl", "ifNull", "INTEGER nvl(INTEGER, INTEGER)", "DOUBLE nvl(DOUBLE, DOUBLE)",
                    "DECIMAL nvl(DECIMAL, DECIMAL)", "BOOLEAN nvl(BOOLEAN, BOOLEAN)", "STRING nvl(STRING, STRING)",
                    "TIMESTAMP nvl(TIMESTAMP, TIMESTAMP)", "TIME nvl(TIME, TIME)", "DATE nvl(DATE, DATE)",
                    "BINARY nvl(BINARY, BINARY)", "NULL nvl(NULL, NULL)", "BINARY nvl(BINARY, BINARY)" }

    };

    // DataFederator built-in functions are inserted into a Map and accessed
    // by function name.
    static {
        // First pass: each built-in is stored under its upper-cased name, and each of its
        // signatures under the signatureKey of that name and its parameter types. A later element
        // with the same upper-cased name, or a signature giving the same key, replaces the earlier
        // one, because TreeMap.put overwrites.
        for (int i = 0; i < BUILT_IN_FUNCTIONS.length; i++) {
            MAP_FUNCTION_ENTRIES.put(BUILT_IN_FUNCTIONS[i].getName().toUpperCase(Locale.ENGLISH),
                    BUILT_IN_FUNCTIONS[i]);
            // An empty signature array registers the name with no callable signature, so
            // verifySignature would then throw SignatureNotSupportedException for every call to
            // it.
            Signature[] signatures = BUILT_IN_FUNCTIONS[i].getSignatures();
            for (int j = 0; j < signatures.length; j++) {
                // The types come back in parameter order, and that order becomes part of the key.
                int[] pt = signatures[j].getParametersTypes();
                // Example: a built-in named atan2 with two parameters is keyed ATAN2, a colon,
                // then the two type names in order.
                MAP_FUNCTION_SIGNATURES.put(signatureKey(BUILT_IN_FUNCTIONS[i].getName().toUpperCase(Locale.ENGLISH), pt),
                        signatures[j]);
            }
        }

        // ALIAS FUNCTION are added there as a last step, once the original
        // functions are registered. An alias entry wraps the original entry.
         for (int i = 0; i < ALIAS_FUNCTIONS.length; i++) {
             // Alias pass: it must run after the first loop, because it fetches the original entry
             // from MAP_FUNCTION_ENTRIES, and after the first static block, because it copies the
             // original's id from INTERNAL_IDS_FUNCTIONS.
             String oldName = ALIAS_FUNCTIONS[i][0];
             String newName = ALIAS_FUNCTIONS[i][1];

             // The original name is upper-cased for the lookup; if it was never registered, get
             // returns null and that null is what the alias wraps.
             FunctionEntry originalEntry = (FunctionEntry) MAP_FUNCTION_ENTRIES.get(oldName.toUpperCase(Locale.ENGLISH));
             // The first two cells are names, so a row of length n gives n - 2 signatures; the
             // toLower row, with three cells, gives one.
             Signature[] newSignatures = new Signature[ALIAS_FUNCTIONS[i].length - 2];
             for (int j = 2; j < ALIAS_FUNCTIONS[i].length; j++) {
                 // Each string, such as DOUBLE trunc(DOUBLE, INTEGER), is turned into a Signature
                 // by FunctionUtil.parseSignature.
                 newSignatures[j - 2] = FunctionUtil.parseSignature(ALIAS_FUNCTIONS[i][j]);
                 // The string names the original function; setName puts the alias name on the
                 // parsed Signature exactly as written in the row (ifNull, not IFNULL).
                 newSignatures[j - 2].setName(newName);
             }
             // FunctionEntryAlias pairs the alias signatures with the original entry, which is
             // then stored under the alias's own upper-cased key, so both names resolve to an
             // entry.
             FunctionEntry newFunctionEntry = new FunctionEntryAlias(newSignatures, originalEntry);
             MAP_FUNCTION_ENTRIES.put(newName.toUpperCase(Locale.ENGLISH), newFunctionEntry);
             // Signature keys use the upper-cased alias, so verifySignature and getResultType
             // accept IFNULL only with exactly the parameter lists given in its row.
             for (int j = 0; j < newSignatures.length; j++) {
                 int[] pt = newSignatures[j].getParametersTypes();
                 MAP_FUNCTION_SIGNATURES.put(signatureKey(newName.toUpperCase(Locale.ENGLISH), pt), newSignatures[j]);
             }
             // The alias receives the original's id, e.g. TRUNCATE gets 323 like TRUNC, so every
             // id-based switch below treats both names alike. getFunctionId throws
             // NullPointerException if the original has no id, and any exception here fails class
             // initialization with ExceptionInInitializerError.
             INTERNAL_IDS_FUNCTIONS.put(newName.toUpperCase(Locale.ENGLISH),
                     new Short(getFunctionId(oldName.toUpperCase(Locale.ENGLISH))));
         }

    }

    /**
     * Generates a function object, based on function prototype name. The object is configured with function metadata
     * and the <code>collation</code> object. It is initialized with the array of <code>ExpressionNode</code> object
     * which are its arguments.
     * 
     * @param prototypeName the prototype function name.
     * @param type the result type.
     * @param collation the collation associated with the function.
     * @param args the arguments of the function, as a <code>Expression</code> array.
     * @param myQueryContext the query context to use for this function.
     * @return an <code>ExpressionNode</code> object, corresponding to the prototype function name.
     * @throws LeSelectException when the supported function can't be generated.
     */
    public static ExpressionNode generateFunction(
            final String prototypeName,
            final int type,
            final Collation collation,
            final ExpressionNode[] args,
            final QueryContext myQueryContext) throws LeSelectException {
        // prototypeName is used as the key unchanged, so it must be the upper-cased name (CONCAT,
        // not concat); an unknown name makes get return null and the call throw
        // NullPointerException. The registered entry, built-in or alias, builds the node from the
        // result type, collation, arguments and query context.
        return ((FunctionEntry) MAP_FUNCTION_ENTRIES.get(prototypeName)).getInstance(type, collation, args, myQueryContext);
    }

    /**
     * Returns the result type of a function, given its signature.
     * 
     * @param functionName the function name.
     * @param parameterTypes the function's parameters types, as an <code>int</code> array.
     * @return the result type, as an <code>int</code>.
     */
    public static int getResultType(final String functionName, final int[] parameterTypes) {
        // Builds the same key as registration, so functionName must be upper-cased and
        // parameterTypes must match a registered list exactly in length and order. A missing key
        // yields null and then a NullPointerException, so callers need verifySignature to pass
        // first. Example: TRUNC with one DECIMAL parameter returns the output type of the
        // signature registered under that key.
        return ((Signature) MAP_FUNCTION_SIGNATURES.get(signatureKey(functionName, parameterTypes))).getOutputType();
    }

    /**
     * Verifies if a signature is supported by the available functions.
     * 
     * @param functionName the function name.
     * @param parameterTypes the function's parameters types, as an <code>int</code> array.
     * @throws SignatureNotSupportedException if the function is known but its signature is not supported.
     * @throws FunctionNotFoundException if no function is known with the given name.
     */
    public static void verifySignature(final String functionName, final int[] parameterTypes)
            throws SignatureNotSupportedException, FunctionNotFoundException {
        // The name check comes first, so an unknown name throws FunctionNotFoundException whatever
        // the types are, and no signature key is built. Both maps use upper-cased keys, so a
        // lower-case name also counts as unknown.
        if (MAP_FUNCTION_ENTRIES.containsKey(functionName)) {
            // A known name with an unlisted type list, such as an extra argument, fails here; only
            // an exact key match is accepted and no conversion of argument types is tried.
            if (MAP_FUNCTION_SIGNATURES.containsKey(signatureKey(functionName, parameterTypes))) {
                return;
            }
            else {
                throw new SignatureNotSupportedException();
            }
        }
        else {
            throw new FunctionNotFoundException();
        }
    }

    /**
     * Returns an <code>Iterator</code> on the set of <code>FunctionEntry</code> objects.
     * 
     * @return a <code>FunctionEntry</code> <code>Iterator</code>.
     */
    public static Iterator<FunctionEntry> functionEntryIterator() {
        // Values come in ascending order of upper-cased name, since the map is a TreeMap, and
        // alias entries appear among the built-ins. The raw map gives an unchecked conversion to
        // Iterator<FunctionEntry>. The iterator is a view of the static map, so calling remove on
        // it would delete that function for every caller.
        return MAP_FUNCTION_ENTRIES.values().iterator();
    }

    /**
     * Returns an <code>Iterator</code> on the set of <code>Signature</code> objects.
     * 
     * @return a <code>Signature</code> <code>Iterator</code>.
     */
    public static Iterator<Signature> signatureIterator() {
        // Same ordering and view rules as functionEntryIterator, with signatures ordered by their
        // signatureKey strings; alias signatures are included.
        return MAP_FUNCTION_SIGNATURES.values().iterator();
    }

    /**
     * Return the number of built-in functions defined in the repository.
     * 
     * @return <code>int</code>, the number of function prototypes.
     */
    public static int functionsCount() {
        // Counts distinct upper-cased names with aliases included; a name repeated in
        // BUILT_IN_FUNCTIONS counts once.
        return MAP_FUNCTION_ENTRIES.size();
    }

    /**
     * Returns the number of function signatures defined in the repository.
     * 
     * @return <code>int</code>, the number of function signatures.
     */
    public static int functionSignaturesCount() {
        // Counts distinct signature keys over built-ins and aliases; two signatures that give the
        // same key count once.
        return MAP_FUNCTION_SIGNATURES.size();
    }

    /**
     * Returns the identifier of the function, given its upper-cased prototype name.
     * 
     * @param prototypeName The function prototype.
     * @return The function identifier.
     */
    public static short getFunctionId(String prototypeName) {
        // prototypeName must be upper-cased as in the registration blocks. An unknown name makes
        // get return null and shortValue throw NullPointerException; every id-based method below
        // calls this first and so fails the same way.
        return ((Short) INTERNAL_IDS_FUNCTIONS.get(prototypeName)).shortValue();
    }

    /**
     * Returns the size of the function result. Size is appropriately compted for some functions.
     * 
     * @param functionName function name.
     * @param parameterTypes function parameter types.
     * @param parameterSizes recorded sizes of the call parameters.
     * @param parameterScales recorded scales of the call parameters.
     * @return size of the result for the given parameters signature.
     */

    public static int getResultSize(
            final String functionName,
            final int[] parameterTypes,
            final int[] parameterSizes,
            final int[] parameterScales) {

        // Resolving the result type first means an unregistered signature throws
        // NullPointerException before any size logic runs.
        int resultType = getResultType(functionName, parameterTypes);

        // Only STRING and DECIMAL results get per-function sizes; every other result type goes to
        // the outer default.
        switch (resultType) {

            // string results
            case ScalarTypeId.STRING:
                // For every function except IF_ELSE, NVL and VALUE_IF_ELSE, those for which
                // propagatesNull is false, a parameter with recorded size 0 makes the result size
                // 0. Example: CONCAT with sizes {10, 0} returns 0 here, while NVL with sizes {0,
                // 15} skips this loop and reaches FunctionNvl.computeOutputSize.
                if (propagatesNull(functionName)) {
                    for (int i = 0; i < parameterSizes.length; i++) {
                        if (parameterSizes[i] == 0) {
                            return 0;
                        }
                    }
                }

                // Aliases share their original's id, so LEFT dispatches to FunctionLeftStr like
                // LEFTSTR. Every case of this inner switch returns, so control never falls into
                // the DECIMAL case below.
                short call = FunctionRepository.getFunctionId(functionName);
                switch (call) {
                    case FunctionRepository.CONCAT:
                        // Each case passes all three parameter arrays to the function class's own
                        // rule; this dispatcher does no arithmetic of its own.
                        return FunctionConcat.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.PERMUTE:
                        return FunctionPermute.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.REPLACE:
                        return FunctionReplace.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.REPLACE_STRING_EXP:
                        return FunctionReplaceStringExp.computeOutputSize(
                                parameterTypes,
                                parameterSizes,
                                parameterScales);

                    case FunctionRepository.PERMUTE_GROUPS:
                        return FunctionPermuteGroups.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.LPAD:
                        return FunctionLPad.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.RPAD:
                        return FunctionRPad.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.LEFTSTR:
                        return FunctionLeftStr.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.RIGHTSTR:
                        return FunctionRightStr.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.TRIM:
                        return FunctionTrim.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.LTRIM:
                        return FunctionLTrim.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.RTRIM:
                        return FunctionRTrim.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.SUBSTRING:
                        // SUBSTRING is sized by its own class from the argument arrays, after the
                        // zero-size check above has already passed.
                        return FunctionSubstring.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.INSERT:
                        return FunctionInsert.computeOutputSize(parameterTypes, parameterSizes, parameterScales);
                    case FunctionRepository.REPEAT:
                        return FunctionRepeat.computeOutputSize(parameterTypes, parameterSizes, parameterScales);
                    case FunctionRepository.SPACE:
                        return FunctionSpace.computeOutputSize(parameterTypes, parameterSizes, parameterScales);
                    case FunctionRepository.CHAR:
                        return FunctionChar.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.IF_ELSE:
                        // IF_ELSE is listed in both the STRING and the DECIMAL branch; here it is
                        // reached only for a string result, and a zero-size argument does not
                        // short-circuit because propagatesNull is false for it.
                        return FunctionIfElse.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.NVL:
                        return FunctionNvl.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.VALUE_IF_ELSE:
                        return FunctionValueIfElse.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    // MIN with a string result reaches this case only when every argument size is
                    // nonzero, because MIN is not exempt from the zero-size check above.
                    case FunctionRepository.MIN:
                        return FunctionMin.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.TO_UPPER:
                        return FunctionToUpper.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.TO_LOWER:
                        return FunctionToLower.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.TO_STRING:
                        // TO_STRING and its alias STR share this case through their shared id.
                        return FunctionToString.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.DAY_NAME:
                        return FunctionDayName.computeOutputSize(parameterTypes, parameterSizes, parameterScales);
                    case FunctionRepository.MONTH_NAME:
                        return FunctionMonthName.computeOutputSize(parameterTypes, parameterSizes, parameterScales);
                    // The localized string functions have ids separate from TO_STRING, DAY_NAME
                    // and MONTH_NAME, so each one dispatches to its own class.
                    case FunctionRepository.TO_STRING_L:
                        return FunctionToStringL.computeOutputSize(parameterTypes, parameterSizes, parameterScales);
                    case FunctionRepository.DAY_NAME_L:
                        return FunctionDayNameL.computeOutputSize(parameterTypes, parameterSizes, parameterScales);
                    case FunctionRepository.MONTH_NAME_L:
                        return FunctionMonthNameL.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.INT_TO_HEXA:
                        return FunctionIntToHexa.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    // Ids with no size rule here get a size that depends only on the result type:
                    // LSJdbcHelper.wrapperTypeColumnSize receives the result type and -1, and none
                    // of the parameter arrays.
                    default:
                        return LSJdbcHelper.wrapperTypeColumnSize(resultType, -1);
                }

            // decimal results
            case ScalarTypeId.DECIMAL:

                // call was declared under the STRING label; the switch body is one scope, so it is
                // assigned again here without a new declaration.
                call = FunctionRepository.getFunctionId(functionName);
                // NVL, IF_ELSE, VALUE_IF_ELSE and MIN can reach either branch, since the resolved
                // result type, not the id, picks the branch.
                switch (call) {
                    case FunctionRepository.NVL:
                        return FunctionNvl.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    // Numeric functions get a size rule only when their result is DECIMAL; an ABS
                    // on DOUBLE or INTEGER goes to the outer default instead.
                    case FunctionRepository.ABS:
                        return FunctionAbs.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.ROUND:
                        return FunctionRound.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.POWER:
                        return FunctionPower.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.FLOOR:
                        return FunctionFloor.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.CEILING:
                        return FunctionCeiling.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    // The alias truncate resolves to this same id, so it is sized by FunctionTrunc
                    // as well.
                    case FunctionRepository.TRUNC:
                        return FunctionTrunc.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    // The alias val shares TO_DECIMAL's id, so it is sized by FunctionToDecimal as
                    // well.
                    case FunctionRepository.TO_DECIMAL:
                        return FunctionToDecimal.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.TO_DECIMAL_L:
                        return FunctionToDecimalL.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.IF_ELSE:
                        return FunctionIfElse.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.VALUE_IF_ELSE:
                        return FunctionValueIfElse.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.MIN:
                        return FunctionMin.computeOutputSize(parameterTypes, parameterSizes, parameterScales);

                    default:
                        return LSJdbcHelper.wrapperTypeColumnSize(resultType, -1);
                }

            default:
                // Booleans, dates, times, numbers other than DECIMAL and every other non-string
                // type land here, sized by result type alone.
                return LSJdbcHelper.wrapperTypeColumnSize(resultType, -1);
        }
    }

    /**
     * Returns the scale of the function result. Scale is appropriately compted for some functions.
     * 
     * @param functionName function name.
     * @param parameterTypes function parameter types.
     * @param parameterSizes recorded sizes of the call parameters.
     * @param parameterScales recorded scales of the call parameters.
     * @return scale of the result for the given parameters signature.
     */

    public static int getResultScale(
            final String functionName,
            final int[] parameterTypes,
            final int[] parameterSizes,
            final int[] parameterScales) {

        // Same resolution step as getResultSize, with the same NullPointerException for an unknown
        // signature.
        int resultType = getResultType(functionName, parameterTypes);

        // Only DECIMAL results get a scale computed per function. The ids listed match the DECIMAL
        // branch of getResultSize one for one, so a new decimal function needs a case in both
        // methods.
        switch (resultType) {

            // decimal results
            case ScalarTypeId.DECIMAL:

                // call is an int here; the short constants widen for the case labels.
                int call = FunctionRepository.getFunctionId(functionName);

                switch (call) {
                    case FunctionRepository.NVL:
                        return FunctionNvl.computeOutputScale(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.ABS:
                        return FunctionAbs.computeOutputScale(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.ROUND:
                        return FunctionRound.computeOutputScale(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.POWER:
                        return FunctionPower.computeOutputScale(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.FLOOR:
                        return FunctionFloor.computeOutputScale(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.CEILING:
                        return FunctionCeiling.computeOutputScale(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.TRUNC:
                        return FunctionTrunc.computeOutputScale(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.TO_DECIMAL:
                        return FunctionToDecimal.computeOutputScale(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.TO_DECIMAL_L:
                        return FunctionToDecimalL.computeOutputScale(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.IF_ELSE:
                        return FunctionIfElse.computeOutputScale(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.VALUE_IF_ELSE:
                        return FunctionValueIfElse.computeOutputScale(parameterTypes, parameterSizes, parameterScales);

                    case FunctionRepository.MIN:
                        return FunctionMin.computeOutputScale(parameterTypes, parameterSizes, parameterScales);

                    default:
                        // Ids without a scale rule use LSJdbcHelper.wrapperTypeScale with the
                        // result type and -1, independent of the arguments.
                        return LSJdbcHelper.wrapperTypeScale(resultType, -1);
                }

            default:
                // Non-DECIMAL results never consult the function id, so even NVL on STRING takes
                // its scale from the result type alone.
                return LSJdbcHelper.wrapperTypeScale(resultType, -1);
        }
    }

    /**
     * Returns true if function is a conversion function, AND the result of it has to take into account conversion
     * informations
     * 
     * @param functionName the function name
     * @return true if the function is a conversion function
     */
    public static boolean isConversion(final String functionName) {
        // Only the nine non-localized to-conversions count; TO_UPPER and TO_LOWER share the prefix
        // but return false, and so do all localized ids such as TO_STRING_L. The alias str maps to
        // TO_STRING's id and so also returns true.
        int call = FunctionRepository.getFunctionId(functionName);
        switch (call) {
            case FunctionRepository.TO_DATE:
            case FunctionRepository.TO_TIME:
            case FunctionRepository.TO_TIMESTAMP:
            case FunctionRepository.TO_DECIMAL:
            case FunctionRepository.TO_DOUBLE:
            case FunctionRepository.TO_INTEGER:
            case FunctionRepository.TO_BOOLEAN:
            case FunctionRepository.TO_STRING:
            case FunctionRepository.TO_NULL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns indication on propagation of NULL or not NULL input parameters by functions
     */
    public static boolean propagatesNull(final String functionName) {

        // Returns false only for IF_ELSE, NVL and VALUE_IF_ELSE, and for their aliases such as
        // IFNULL; any other registered id returns true. getResultSize relies on this to give a
        // string result size 0 when an argument has size 0.
        int call = FunctionRepository.getFunctionId(functionName);
        switch (call) {
            case FunctionRepository.IF_ELSE:
            case FunctionRepository.NVL:
            case FunctionRepository.VALUE_IF_ELSE:
                return false;
            default:
                return true;
        }
    }

    /**
     * Returns indication on propagation on not NULL input parameters by functions
     */
    public static boolean propagatesNotNull(final String functionName) {

        // Every id in the two labelled groups falls through to the single return false; any other
        // registered id, including aliases of the listed ones such as LEFT, returns true. A
        // function added to either group needs its case before that return.
        int call = FunctionRepository.getFunctionId(functionName);
        switch (call) {
            case FunctionRepository.LPAD:
            case FunctionRepository.RPAD:
            case FunctionRepository.LEFTSTR:
            case FunctionRepository.RIGHTSTR:
            case FunctionRepository.TRIM:
            case FunctionRepository.LTRIM:
            case FunctionRepository.RTRIM:
            case FunctionRepository.SUBSTRING:
            case FunctionRepository.REPEAT:
            case FunctionRepository.SPACE:
            case FunctionRepository.TO_NULL:
            case FunctionRepository.VAL:

            // failing functions
            case FunctionRepository.ACOS:
            case FunctionRepository.ASIN:
            case FunctionRepository.COT:
            case FunctionRepository.LOG:
            case FunctionRepository.LOG10:
            case FunctionRepository.MOD:
            case FunctionRepository.POWER:
            case FunctionRepository.SQRT:
            case FunctionRepository.TAN:
            case FunctionRepository.PERMUTE_GROUPS:
            case FunctionRepository.CONVERT_DATE:
            case FunctionRepository.CHAR:
            case FunctionRepository.ASCII:
                return false;

            default:
                return true;
        }
    }

    /**
     * Returns indication on proper deteminism of functions
     */
    public static boolean isDeterministic(final String functionName) {

        // Returns false for the seven ids from CURDATE to SCHEMA; every other registered id is
        // reported deterministic.
        int call = FunctionRepository.getFunctionId(functionName);
        switch (call) {
            case FunctionRepository.CURDATE:
            case FunctionRepository.CURTIME:
            case FunctionRepository.CATALOG:
            case FunctionRepository.SCHEMA:
            case FunctionRepository.NOW:
            case FunctionRepository.DATABASE:
            case FunctionRepository.USER:
                return false;
            default:
                return true;
        }
    }

    /**
     * Returns an indication of external adjustement needed to local collation, on a per function-function - basis, or not.
     */
    public static boolean isCollationSensitive(final String functionName) {

        // Returns true for six ids only; aliases inherit their original's answer, so LOCATE is
        // collation-sensitive like POS, while CONCAT and the trims return false.
        int call = FunctionRepository.getFunctionId(functionName);
        switch (call) {
            case FunctionRepository.MIN:
            case FunctionRepository.PERMUTE:
            case FunctionRepository.POS:
            case FunctionRepository.RPOS:
            case FunctionRepository.VALUE_IF_ELSE:
            case FunctionRepository.REPLACE:
                return true;

            default:
                return false;
        }
    }

    /**
     * Returns whether the function is one of the localized functions, whose result depends on a locale.
     */
    public static boolean isLocaleSensitive(final String functionName) {

        // True for the twelve localized ids from 601 to 675. Only names that have an id get this
        // far, because getFunctionId is called first.
        int call = FunctionRepository.getFunctionId(functionName);
        switch (call) {

            case FunctionRepository.DAY_NAME_L:
            case FunctionRepository.TO_BOOLEAN_L:
            case FunctionRepository.TO_DATE_L:
            case FunctionRepository.TO_DECIMAL_L:
            case FunctionRepository.TO_DOUBLE_L:
            case FunctionRepository.TO_INTEGER_L:
            case FunctionRepository.TO_STRING_L:
            case FunctionRepository.TO_TIMESTAMP_L:
            case FunctionRepository.TO_TIME_L:
            case FunctionRepository.MONTH_NAME_L:
            case FunctionRepository.DAY_OF_WEEK_L:
            case FunctionRepository.WEEK_L:
                return true;

            default:
                return false;
        }
    }

    /**
     * Creates a signature map lookup key from function name and parameter types.
     * 
     * @param functionName the function name.
     * @param parameterTypes the function's parameters types, as an <code>int</code> array.
     * @return a <code>String</code>, result key.
     */
    private static String signatureKey(final String functionName, final int[] parameterTypes) {
        // Key format: the name as given, a colon, then each parameter's WrapperTypes.typeName
        // appended with no separator. A function with no parameters, such as PI, gets the key PI:
        // alone. The name is not upper-cased here, so registration and lookups must agree on case.
        // A null parameterTypes throws NullPointerException in the loop.
        StringBuffer sb = new StringBuffer();

        sb.append(functionName);
        sb.append(":");

        for (int k = 0; k < parameterTypes.length; k++) {

            // Types are appended in parameter order, so (DOUBLE, INTEGER) and (INTEGER, DOUBLE)
            // give different keys.
            sb.append(WrapperTypes.typeName(parameterTypes[k]));
        }
        return sb.toString();
    }

    /**
     * Returns the function name for the given function id.
     * 
     * @param functionId Function id to get name of
     * @return name of the function for the given id
     */
    public static String getFunctionName(short functionId) {
        // Goes through the id switch, not the maps, so an alias id gives the original's name:
        // TRUNCATE has TRUNC's id, so this returns the name carried by FunctionTrunc's entry. An
        // id with no case makes getFunctionEntry return null and this call throw
        // NullPointerException.
        return getFunctionEntry(functionId).getName();
    }

    /**
     * Returns the function entry for the given id or null if none
     * 
     * @param functionId Function id of the functionEntry to get
     * @return the corresponding function entry.
     */
    private static FunctionEntry getFunctionEntry(short functionId) {
        // Maps each id constant to its class's static getFunctionEntry result, independent of
        // MAP_FUNCTION_ENTRIES, so alias entries are never returned. Switching on a short works
        // because each constant is a compile-time short.
        FunctionEntry functionEntry = null;
        switch (functionId) {

            case CONCAT:
                functionEntry = FunctionConcat.getFunctionEntry();
                break;

            case IS_LIKE:
                functionEntry = FunctionIsLike.getFunctionEntry();
                break;

            case LPAD:
                functionEntry = FunctionLPad.getFunctionEntry();
                break;

            case LTRIM:
                functionEntry = FunctionLTrim.getFunctionEntry();
                break;

            case TRIM:
                functionEntry = FunctionTrim.getFunctionEntry();
                break;

            case RTRIM:
                functionEntry = FunctionRTrim.getFunctionEntry();
                break;

            case LEFTSTR:
                functionEntry = FunctionLeftStr.getFunctionEntry();
                break;

            case RIGHTSTR:
                functionEntry = FunctionRightStr.getFunctionEntry();
                break;

            case LEN:
                functionEntry = FunctionLen.getFunctionEntry();
                break;

            case MIN:
                functionEntry = FunctionMin.getFunctionEntry();
                break;

            case PERMUTE:
                functionEntry = FunctionPermute.getFunctionEntry();
                break;

            case POS:
                functionEntry = FunctionPos.getFunctionEntry();
                break;

            case RPAD:
                functionEntry = FunctionRPad.getFunctionEntry();
                break;

            case RPOS:
                functionEntry = FunctionRPos.getFunctionEntry();
                break;

            case TO_BOOLEAN:
                functionEntry = FunctionToBoolean.getFunctionEntry();
                break;

            case TO_DATE:
                functionEntry = FunctionToDate.getFunctionEntry();
                break;

            case TO_DOUBLE:
                functionEntry = FunctionToDouble.getFunctionEntry();
                break;
            case TO_DECIMAL:
                functionEntry = FunctionToDecimal.getFunctionEntry();
                break;

            case TO_INTEGER:
                functionEntry = FunctionToInteger.getFunctionEntry();
                break;

            case TO_TIME:
                functionEntry = FunctionToTime.getFunctionEntry();
                break;

            case TO_NULL:
                functionEntry = FunctionToNull.getFunctionEntry();
                break;
            case TO_TIMESTAMP:
                functionEntry = FunctionToTimestamp.getFunctionEntry();
                break;

            case TO_STRING:
                functionEntry = FunctionToString.getFunctionEntry();
                break;

            case TO_UPPER:
                functionEntry = FunctionToUpper.getFunctionEntry();
                break;

            case TO_LOWER:
                functionEntry = FunctionToLower.getFunctionEntry();
                break;

            // IF_ELSE has id 5, the lowest after CONCAT's 0; case order in this switch has no
            // effect, because Java switches match by value.
            case IF_ELSE:
                functionEntry = FunctionIfElse.getFunctionEntry();
                break;

            case NVL:
                functionEntry = FunctionNvl.getFunctionEntry();
                break;

            case VALUE_IF_ELSE:
                functionEntry = FunctionValueIfElse.getFunctionEntry();
                break;

            case SUBSTRING:
                functionEntry = FunctionSubstring.getFunctionEntry();
                break;

            case INCREMENT_DAYS:
                functionEntry = FunctionIncrementDays.getFunctionEntry();
                break;

            case DECREMENT_DAYS:
                functionEntry = FunctionDecrementDays.getFunctionEntry();
                break;

            // Numeric cases cover ids 300 to 323 one for one, the same twenty-four functions as
            // the numeric block of BUILT_IN_FUNCTIONS.
            case ABS:
                functionEntry = FunctionAbs.getFunctionEntry();
                break;

            case ACOS:
                functionEntry = FunctionAcos.getFunctionEntry();
                break;

            case ASIN:
                functionEntry = FunctionAsin.getFunctionEntry();
                break;

            case ATAN:
                functionEntry = FunctionAtan.getFunctionEntry();
                break;

            case ATAN2:
                functionEntry = FunctionAtan2.getFunctionEntry();
                break;

            case CEILING:
                functionEntry = FunctionCeiling.getFunctionEntry();
                break;

            case COS:
                functionEntry = FunctionCos.getFunctionEntry();
                break;

            case COT:
                functionEntry = FunctionCot.getFunctionEntry();
                break;

            case DEGREES:
                functionEntry = FunctionDegrees.getFunctionEntry();
                break;

            case EXP:
                functionEntry = FunctionExp.getFunctionEntry();
                break;

            case FLOOR:
                functionEntry = FunctionFloor.getFunctionEntry();
                break;

            case LOG:
                functionEntry = FunctionLog.getFunctionEntry();
                break;

            case LOG10:
                functionEntry = FunctionLog10.getFunctionEntry();
                break;

            case MOD:
                functionEntry = FunctionMod.getFunctionEntry();
                break;

            case PI:
                functionEntry = FunctionPi.getFunctionEntry();
                break;

            case POWER:
                functionEntry = FunctionPower.getFunctionEntry();
                break;

            case RADIANS:
                functionEntry = FunctionRadians.getFunctionEntry();
                break;

            case RAND:
                functionEntry = FunctionRand.getFunctionEntry();
                break;

            case ROUND:
                functionEntry = FunctionRound.getFunctionEntry();
                break;

            case SIGN:
                functionEntry = FunctionSign.getFunctionEntry();
                break;

            case SIN:
                functionEntry = FunctionSin.getFunctionEntry();
                break;

            case SQRT:
                functionEntry = FunctionSqrt.getFunctionEntry();
                break;

            case TAN:
                functionEntry = FunctionTan.getFunctionEntry();
                break;

            case TRUNC:
                functionEntry = FunctionTrunc.getFunctionEntry();
                break;

            case INSERT:
                functionEntry = FunctionInsert.getFunctionEntry();
                break;

            case REPEAT:
                functionEntry = FunctionRepeat.getFunctionEntry();
                break;

            case SPACE:
                functionEntry = FunctionSpace.getFunctionEntry();
                break;

            case CHAR:
                functionEntry = FunctionChar.getFunctionEntry();
                break;
            case ASCII:
                functionEntry = FunctionAscii.getFunctionEntry();
                break;

            // Date-time cases cover the ids 501 to 514.
            case DAY_NAME:
                functionEntry = FunctionDayName.getFunctionEntry();
                break;

            case DAY_OF_MONTH:
                functionEntry = FunctionDayOfMonth.getFunctionEntry();
                break;

            case DAY_OF_WEEK:
                functionEntry = FunctionDayOfWeek.getFunctionEntry();
                break;

            case DAY_OF_YEAR:
                functionEntry = FunctionDayOfYear.getFunctionEntry();
                break;

            case HOUR:
                functionEntry = FunctionHour.getFunctionEntry();
                break;

            case MINUTE:
                functionEntry = FunctionMinute.getFunctionEntry();
                break;

            case MONTH:
                functionEntry = FunctionMonth.getFunctionEntry();
                break;

            case MONTH_NAME:
                functionEntry = FunctionMonthName.getFunctionEntry();
                break;

            case SECOND:
                functionEntry = FunctionSecond.getFunctionEntry();
                break;

            case WEEK:
                functionEntry = FunctionWeek.getFunctionEntry();
                break;
            case YEAR:
                functionEntry = FunctionYear.getFunctionEntry();
                break;

            case QUARTER:
                functionEntry = FunctionQuarter.getFunctionEntry();
                break;

            case TIMESTAMP_DIFF:
                functionEntry = FunctionTimestampDiff.getFunctionEntry();
                break;

            case TIMESTAMP_ADD:
                functionEntry = FunctionTimestampAdd.getFunctionEntry();
                break;

            case CONTAINS_ONLY_DIGITS:
                functionEntry = FunctionContainsOnlyDigits.getFunctionEntry();
                break;

            case PERMUTE_GROUPS:
                functionEntry = FunctionPermuteGroups.getFunctionEntry();
                break;

            case MATCH:
                functionEntry = FunctionMatch.getFunctionEntry();
                break;

            case REPLACE:
                functionEntry = FunctionReplace.getFunctionEntry();
                break;

            case REPLACE_STRING_EXP:
                functionEntry = FunctionReplaceStringExp.getFunctionEntry();
                break;

            case HEXA_TO_INT:
                functionEntry = FunctionHexaToInt.getFunctionEntry();
                break;

            case INT_TO_HEXA:
                functionEntry = FunctionIntToHexa.getFunctionEntry();
                break;

            case CONVERT_DATE:
                functionEntry = FunctionConvertDate.getFunctionEntry();
                break;

            // Database cases cover the ids 521 to 527, the same set isDeterministic reports as
            // false.
            case CURDATE:
                functionEntry = FunctionCurdate.getFunctionEntry();
                break;

            case CURTIME:
                functionEntry = FunctionCurtime.getFunctionEntry();
                break;

            case NOW:
                functionEntry = FunctionNow.getFunctionEntry();
                break;

            case DATABASE:
                functionEntry = FunctionDatabase.getFunctionEntry();
                break;

            case USER:
                functionEntry = FunctionUser.getFunctionEntry();
                break;

            case CATALOG:
                functionEntry = FunctionCatalog.getFunctionEntry();
                break;

            case SCHEMA:
                functionEntry = FunctionSchema.getFunctionEntry();
                break;

            // All twelve localized ids have a case here.
            case TO_BOOLEAN_L:
                functionEntry = FunctionToBooleanL.getFunctionEntry();
                break;

            case TO_DATE_L:
                functionEntry = FunctionToDateL.getFunctionEntry();
                break;

            case TO_DOUBLE_L:
                functionEntry = FunctionToDoubleL.getFunctionEntry();
                break;
            case TO_DECIMAL_L:
                functionEntry = FunctionToDecimalL.getFunctionEntry();
                break;
            case TO_INTEGER_L:
                functionEntry = FunctionToIntegerL.getFunctionEntry();
                break;
            case TO_STRING_L:
                functionEntry = FunctionToStringL.getFunctionEntry();
                break;
            case DAY_NAME_L:
                functionEntry = FunctionDayNameL.getFunctionEntry();
                break;
            case MONTH_NAME_L:
                functionEntry = FunctionMonthNameL.getFunctionEntry();
                break;
            case DAY_OF_WEEK_L:
                functionEntry = FunctionDayOfWeekL.getFunctionEntry();
                break;
            case WEEK_L:
                functionEntry = FunctionWeekL.getFunctionEntry();
                break;
            case TO_TIME_L:
                functionEntry = FunctionToTimeL.getFunctionEntry();
                break;
            case TO_TIMESTAMP_L:
                functionEntry = FunctionToTimestampL.getFunctionEntry();
                break;
            default:

                // Any short without a case returns null, and getFunctionName then fails; a new id
                // needs a case here as well as a name in INTERNAL_IDS_FUNCTIONS.
                functionEntry = null;
                break;
        }
        // The result goes to getFunctionName, the only caller of this private method.
        return functionEntry;
    }
}
