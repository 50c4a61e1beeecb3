/*
 * Holds the one waybill the app is working on, built either from a template plus fields read from
 * the server or from its own saved JSON, and keeps it in shared preferences as a single JSON
 * string. downloadCurrentWaybill fetches the current waybill, turns its template, settings,
 * locations and estimated weights into a Waybill, saves it and then hands it to a listener. load
 * rebuilds it later through the JSONObject constructor, so toJson and that constructor must keep
 * using the same keys. Weighings and notes are never written to that JSON, so after load they stay
 * empty until obtainWeighingsAndNotes fills them. The nested Location and Settings classes make
 * the same toJson and JSON-constructor round trip.
 */
package com.lanribex.grip.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.lanribex.grip.Log;
import com.lanribex.grip.R;
import com.lanribex.grip.data.NoteManager;
import com.lanribex.grip.data.TemplateManager;
import com.lanribex.grip.data.TripHistoryManager;
import com.lanribex.grip.domain.Note;
import com.lanribex.grip.domain.TBLocation;
import com.lanribex.grip.domain.Template;
import com.lanribex.grip.domain.Weighing;
import com.lanribex.grip.network.AMv3HttpClient;
import com.lanribex.grip.network.GripV3HttpClient;
import com.lanribex.grip.settings.ConfigurationHelper;
import com.lanribex.library.ErrorMessageBuilder;
import com.lanribex.library.TBV3ErrorMessageParser;
import com.lanribex.library.UnitTypes;
import com.lanribex.library.Utilities;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A plain mutable holder. The getters hand out the stored objects and lists themselves rather than
 * copies, so a caller that changes a returned list changes this waybill. Such a change reaches
 * storage only when save is called again.
 */
public class Waybill {

    /**
     * This serial is the lookup key for weighings and notes in obtainWeighingsAndNotes. save also
     * writes it next to the JSON, so that remove can tell whether the stored waybill is this one.
     */
    private String mSerial;
    private String mUuid;
    private String mReferenceNumber;
    private String mKey;
    private String mDispensation;
    private String mEuralCode;
    private String mProcessMethod;
    private boolean mCheckLoad;
    /**
     * This flag is written and read under the JSON key "freetrack", not "useFreetrack". Rename the
     * key on both sides or neither.
     */
    private boolean mUseFreetrack;
    private String mAmountDescription;
    private String mGoodsItemDesignation;
    /**
     * Null means there is no delivery date. toJson then leaves out the "deliveryDate" key, and the
     * JSON constructor only creates a calendar when that key is present.
     */
    private GregorianCalendar mDeliveryDate;

    // Signatures
    private String mSignature1;
    private String mSignature2;
    private String mSignature3;
    private String mSignature4;

    /**
     * The template constructor always sets both locations, falling back to an empty location.
     * After a JSON load each stays null when the saved JSON had no matching object, and toJson
     * then leaves that key out again.
     */
    private Location mOrigin;
    private Location mDestination;
    /**
     * Weighings and notes live only in memory and are not part of toJson. They come from the
     * trip-history and note managers through obtainWeighingsAndNotes, or from the setters.
     */
    private ArrayList<Weighing> mWeighings;
    private ArrayList<Note> mNotes;

    /**
     * Unlike weighings, estimated weights are serialized into the saved JSON and read back by the
     * JSON constructor.
     */
    private ArrayList<EstimatedWeight> mEstimatedWeights;

    /**
     * A boxed Double. Both constructors start it at 0.0, and downloadCurrentWaybill replaces it
     * only when the server sends a non-empty estimate.
     */
    private Double mEstimatedAmount;

    /**
     * Every isSetting and getSetting accessor reads straight from this object. The JSON
     * constructor always creates one, even from a missing "settings" object. The template
     * constructor stores whatever it is given.
     */
    private Settings mSettings;

    // Template information
    private int mTemplateRelationId;
    /**
     * Template values are copied into plain fields, so the waybill does not keep the Template
     * object. downloadCurrentWaybill later overwrites the two choose flags, depending on whether
     * the server sent concrete locations.
     */
    private String mTemplateSerial;
    private String mTemplateProduct;
    private String mTemplateReference;
    private String mTemplateWasteCode;
    private boolean mTemplateRepetitive;
    private boolean mTemplateChooseOrigin;
    private boolean mTemplateChooseDestination;
    private UnitTypes.UnitType mTemplateUnitType;

    /**
     * Builds a fresh waybill from the server fields and the template it belongs to. The template
     * is dereferenced and must not be null. Its locations are wrapped into Location snapshots, the
     * lists start empty, the estimated amount starts at 0.0 and the delivery date is null. Callers
     * then set the date, amount, locations and estimated weights through the setters.
     */
    public Waybill(Template template,
                   String serial,
                   String uuid,
                   String referenceNumber,
                   String key,
                   String dispensation,
                   String euralCode,
                   String processMethod,
                   boolean checkLoad,
                   boolean useFreetrack,
                   String amountDescription,
                   String goodsItemDesignation,
                   String signature1,
                   String signature2,
                   String signature3,
                   String signature4,
                   Settings settings) {

        mSerial = serial;
        mUuid = uuid;
        mReferenceNumber = referenceNumber;
        mKey = key;
        mDispensation = dispensation;
        mEuralCode = euralCode;
        mProcessMethod = processMethod;
        mCheckLoad = checkLoad;
        mUseFreetrack = useFreetrack;
        mAmountDescription = amountDescription;
        mGoodsItemDesignation = goodsItemDesignation;
        mSignature1 = signature1;
        mSignature2 = signature2;
        mSignature3 = signature3;
        mSignature4 = signature4;

        if (template.getOriginLocation() != null) {
            mOrigin = new Location(template.getOriginLocation());
        } else {
            // Using an empty location here means mOrigin is never null on this path. Code that
            // reads getOrigin after a download therefore always gets an object.
            mOrigin = new Location(TemplateManager.createEmptyLocation());
        }

        if (template.getDestinationLocation() != null) {
            mDestination = new Location(template.getDestinationLocation());
        } else {
            mDestination = new Location(TemplateManager.createEmptyLocation());
        }

        // Settings are stored as given, with no null check. The settings accessors and toJson
        // dereference them, so the caller must pass an instance.
        mSettings = settings;

        mTemplateRelationId = template.getRelationID();
        mTemplateSerial = template.getSerial();
        mTemplateProduct = template.getProduct();
        mTemplateReference = template.getReference();
        mTemplateWasteCode = template.getWasteCode();
        mTemplateRepetitive = template.isRepetitive();
        mTemplateChooseOrigin = template.getChooseOrigin();
        mTemplateChooseDestination = template.getChooseDestination();
        mTemplateUnitType = template.getUnitType();

        // These lists start empty. Estimated weights are filled afterwards by
        // downloadCurrentWaybill through setEstimatedWeights; weighings and notes come in through
        // obtainWeighingsAndNotes.
        mWeighings = new ArrayList<>();
        mNotes = new ArrayList<>();
        mEstimatedWeights = new ArrayList<>();
        mEstimatedAmount = 0.0;
        mDeliveryDate = null;
    }

    /**
     * Rebuilds a waybill from the JSON that toJson writes, which is what load does. Every key is
     * optional. Missing strings become "", missing booleans false, a missing estimated amount 0.0,
     * and a missing template object gives relation id -1 and unit type UNKNOWN. This constructor
     * never throws on missing or wrongly typed values.
     */
    public Waybill(JSONObject jsonObject) {
        mSerial = jsonObject.optString("serial", "");
        mUuid = jsonObject.optString("uuid", "");
        mReferenceNumber = jsonObject.optString("referenceNumber", "");
        mKey = jsonObject.optString("key", "");
        mDispensation = jsonObject.optString("dispensation", "");
        mEuralCode = jsonObject.optString("euralCode", "");
        mProcessMethod = jsonObject.optString("processMethod", "");
        mCheckLoad = jsonObject.optBoolean("checkLoad", false);
        mUseFreetrack = jsonObject.optBoolean("freetrack", false);
        mAmountDescription = jsonObject.optString("amountDescription", "");
        mGoodsItemDesignation = jsonObject.optString("goodsItemDesignation", "");

        // Delivery date
        long deliveryDate = jsonObject.optLong("deliveryDate", -1);
        // The -1 default marks an absent key, which matches toJson writing the key only when a
        // date is set. Any other value is taken as epoch milliseconds.
        if (deliveryDate != -1) {
            mDeliveryDate = new GregorianCalendar();
            mDeliveryDate.setTimeInMillis(deliveryDate);
        }

        // Signatures
        mSignature1 = jsonObject.optString("signature1", "");
        mSignature2 = jsonObject.optString("signature2", "");
        mSignature3 = jsonObject.optString("signature3", "");
        mSignature4 = jsonObject.optString("signature4", "");

        // Estimated amount
        mEstimatedAmount = jsonObject.optDouble("estimatedAmount", 0.0);

        // Origin JSON
        JSONObject obj = jsonObject.optJSONObject("origin");
        // When "origin" is missing or not an object, mOrigin stays null, unlike the template
        // constructor, which always sets a location.
        if (obj != null) {
            mOrigin = new Location(obj);
        }

        // Destination JSON
        obj = jsonObject.optJSONObject("destination");
        if (obj != null) {
            mDestination = new Location(obj);
        }

        mWeighings = new ArrayList<>();
        mNotes = new ArrayList<>();
        mEstimatedWeights = new ArrayList<>();

        // Estimated weights
        JSONArray jsonArray = jsonObject.optJSONArray("estimatedWeights");
        if (jsonArray != null) {
            // Entries that are not JSON objects are skipped rather than failing the load. An array
            // holding an object, a number and an object yields two estimated weights.
            for (int i = 0; i < jsonArray.length(); i++) {
                obj = jsonArray.optJSONObject(i);
                if (obj != null) {
                    mEstimatedWeights.add(new EstimatedWeight(obj));
                }
            }
        }

        // Settings
        obj = jsonObject.optJSONObject("settings");
        // obj may be null here. The Settings JSON constructor then takes every value from the
        // ConfigurationHelper defaults.
        mSettings = new Settings(obj);

        // Template
        JSONObject templateObj = jsonObject.optJSONObject("template");
        // With a template object, a missing "unitType" is read as 0 and passed through fromInt.
        // With no template object at all, UNKNOWN is set directly.
        if (templateObj != null) {
            mTemplateRelationId = templateObj.optInt("relationId", -1);
            mTemplateSerial = templateObj.optString("serial", "");
            mTemplateProduct = templateObj.optString("product", "");
            mTemplateReference = templateObj.optString("reference", "");
            mTemplateWasteCode = templateObj.optString("wasteCode", "");
            mTemplateRepetitive = templateObj.optBoolean("repetitive", false);
            mTemplateChooseOrigin = templateObj.optBoolean("chooseOrigin", false);
            mTemplateChooseDestination = templateObj.optBoolean("chooseDestination", false);
            mTemplateUnitType = UnitTypes.UnitType.fromInt(templateObj.optInt("unitType", 0));
        } else {
            mTemplateRelationId = -1;
            mTemplateSerial = "";
            mTemplateProduct = "";
            mTemplateReference = "";
            mTemplateWasteCode = "";
            mTemplateRepetitive = false;
            mTemplateChooseOrigin = false;
            mTemplateChooseDestination = false;
            mTemplateUnitType = UnitTypes.UnitType.UNKNOWN;
        }
    }

    /**
     * Replaces both lists with what the managers return for mSerial, dropping any weighings added
     * earlier through addWeighing. Since the saved JSON holds neither list, call this after load
     * before using weighings or notes.
     */
    public void obtainWeighingsAndNotes(Context context) {
        mWeighings = TripHistoryManager.getWeighingsForWeighbill(context, mSerial);
        mNotes = NoteManager.getAllNotesForWeighbill(context, mSerial);
    }

    /**
     * Produces the object that save stores and the JSON constructor reads. Weighings and notes are
     * left out. If a put throws JSONException, the error is reported to Crashlytics and the partly
     * filled object is still returned, so a save can store an incomplete waybill without failing.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("serial", mSerial);
            jsonObject.put("uuid", mUuid);
            jsonObject.put("referenceNumber", mReferenceNumber);
            jsonObject.put("key", mKey);
            jsonObject.put("dispensation", mDispensation);
            jsonObject.put("euralCode", mEuralCode);
            jsonObject.put("processMethod", mProcessMethod);
            jsonObject.put("checkLoad", mCheckLoad);
            jsonObject.put("freetrack", mUseFreetrack);
            jsonObject.put("amountDescription", mAmountDescription);
            jsonObject.put("goodsItemDesignation", mGoodsItemDesignation);

            // The key is written only for a set date, which matches the -1 absent sentinel in the
            // JSON constructor.
            if (mDeliveryDate != null) {
                jsonObject.put("deliveryDate", mDeliveryDate.getTimeInMillis());
            }

            jsonObject.put("signature1", mSignature1);
            jsonObject.put("signature2", mSignature2);
            jsonObject.put("signature3", mSignature3);
            jsonObject.put("signature4", mSignature4);
            // mEstimatedAmount is a boxed Double. The JSON constructor reads it back with
            // optDouble and a default of 0.0.
            jsonObject.put("estimatedAmount", mEstimatedAmount);

            if (mOrigin != null) {
                jsonObject.put("origin", mOrigin.toJson());
            }

            if (mDestination != null) {
                jsonObject.put("destination", mDestination.toJson());
            }

            // Add the weighbill estimated weights
            JSONArray jsonArray = new JSONArray();
            for (EstimatedWeight estimatedWeight : mEstimatedWeights) {
                jsonArray.put(estimatedWeight.toJson());
            }
            jsonObject.put("estimatedWeights", jsonArray);

            // mSettings is dereferenced here, so a waybill built with null settings cannot be
            // serialized.
            jsonObject.put("settings", mSettings.toJson());

            // Add template information
            JSONObject templateJson = new JSONObject();
            templateJson.put("relationId", mTemplateRelationId);
            templateJson.put("serial", mTemplateSerial);
            templateJson.put("product", mTemplateProduct);
            templateJson.put("reference", mTemplateReference);
            templateJson.put("wasteCode", mTemplateWasteCode);
            templateJson.put("repetitive", mTemplateRepetitive);
            templateJson.put("chooseOrigin", mTemplateChooseOrigin);
            templateJson.put("chooseDestination", mTemplateChooseDestination);
            // The unit type is stored as its int value and turned back into the enum through
            // UnitType.fromInt when loaded.
            templateJson.put("unitType", mTemplateUnitType.getValue());
            jsonObject.put("template", templateJson);

        } catch (JSONException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return jsonObject;
    }

    @SuppressWarnings("unused")
    public String getSerial() {
        return mSerial;
    }

    public String getUuid() {
        return mUuid;
    }

    @SuppressWarnings("unused")
    public String getReferenceNumber() {
        return mReferenceNumber;
    }

    public String getKey() {
        return mKey;
    }

    public String getDispensation() {
        return mDispensation;
    }

    public String getEuralCode() {
        return mEuralCode;
    }

    public String getProcessMethod() {
        return mProcessMethod;
    }

    @SuppressWarnings("unused")
    public boolean isCheckLoad() {
        return mCheckLoad;
    }

    @SuppressWarnings("unused")
    public boolean isUseFreetrack() {
        return mUseFreetrack;
    }

    public String getAmountDescription() {
        return mAmountDescription;
    }

    public String getGoodsItemDesignation() {
        return mGoodsItemDesignation;
    }

    /**
     * Returns a new calendar set to 23:59:59 of the stored day, in the default time zone, leaving
     * mDeliveryDate untouched. A stored value of 08:15 on some day comes back as 23:59:59 on that
     * same day. Changing the returned calendar does not change the waybill.
     */
    @SuppressWarnings("unused")
    public GregorianCalendar getDeliveryDate() {
        if (mDeliveryDate != null) {
            // Set the delivery date to 23:59:59.
            GregorianCalendar deliveryDate = new GregorianCalendar();
            deliveryDate.set(
                    mDeliveryDate.get(GregorianCalendar.YEAR),
                    mDeliveryDate.get(GregorianCalendar.MONTH),
                    mDeliveryDate.get(GregorianCalendar.DAY_OF_MONTH),
                    23,
                    59,
                    59
            );
            return deliveryDate;
        }
        return null;
    }

    public String getSignature1() {
        return mSignature1;
    }

    public String getSignature2() {
        return mSignature2;
    }

    public String getSignature3() {
        return mSignature3;
    }

    public String getSignature4() {
        return mSignature4;
    }

    public Location getOrigin() {
        return mOrigin;
    }

    public Location getDestination() {
        return mDestination;
    }

    public ArrayList<Weighing> getWeighings() {
        return mWeighings;
    }

    public ArrayList<Note> getNotes() {
        return mNotes;
    }

    public ArrayList<EstimatedWeight> getEstimatedWeights() {
        return mEstimatedWeights;
    }

    /**
     * This accessor and the ones below read mSettings directly. They need the settings object to
     * be set, which the JSON constructor always does.
     */
    public boolean isSettingAutoFinishGps() {
        return mSettings.mAutoFinishGps;
    }

    public int getSettingAutoFinishGpsDistance() {
        return mSettings.mAutoFinishGpsDistance;
    }

    public String getSettingWeighingType() {
        return mSettings.mWeighingType;
    }

    public int getSettingWeighingMoment() {
        return mSettings.mWeighingMoment;
    }

    public boolean isSettingNewLocationSingleUse() {
        return mSettings.mNewLocationSingleUse;
    }

    public boolean isSettingLargeShipment() {
        return mSettings.mLargeShipment;
    }

    public boolean isSettingNoEndDate() {
        return mSettings.mNoEndDate;
    }

    public boolean isSettingEstimateWeight() {
        return mSettings.mEstimateWeight;
    }

    public boolean isSettingFinishTypeManualMutation() {
        return mSettings.mFinishTypeManualMutation;
    }

    public boolean isSettingFinishTypeWaitForWeighing() {
        return mSettings.mFinishTypeWaitForWeighing;
    }

    public boolean isSettingFinishTypeExecuteWeighing() {
        return mSettings.mFinishTypeExecuteWeighing;
    }

    public boolean isSettingFinishTypeCombinationMutation() {
        return mSettings.mFinishTypeCombinationMutation;
    }

    public boolean isSettingFinishTypeTonnageMutation() {
        return mSettings.mFinishTypeTonnageMutation;
    }

    public boolean isSettingSignSignature2() {
        return mSettings.mSignSignature2;
    }

    public boolean isSettingSignSignature4() {
        return mSettings.mSignSignature4;
    }

    public boolean isSettingOverridableOrigin() {
        return mSettings.mOverridableOrigin;
    }

    public boolean isSettingOverridableDestination() {
        return mSettings.mOverridableDestination;
    }

    /**
     * Returns -1 for a waybill loaded from JSON that had no template object.
     */
    public int getTemplateRelationId() {
        return mTemplateRelationId;
    }

    public String getTemplateSerial() {
        return mTemplateSerial;
    }

    public String getTemplateProduct() {
        return mTemplateProduct;
    }

    public String getTemplateReference() {
        return mTemplateReference;
    }

    public String getTemplateWasteCode() {
        return mTemplateWasteCode;
    }

    public boolean isTemplateRepetitive() {
        return mTemplateRepetitive;
    }

    public boolean isTemplateChooseOrigin() {
        return mTemplateChooseOrigin;
    }

    public boolean isTemplateChooseDestination() {
        return mTemplateChooseDestination;
    }

    public UnitTypes.UnitType getTemplateUnitType() {
        return mTemplateUnitType;
    }

    @SuppressWarnings("unused")
    public Double getEstimatedAmount() {
        return mEstimatedAmount;
    }

    /**
     * Sends an asynchronous GET to "waybill/get" and reports only the serial of the session's
     * waybill. Nothing is stored. The listener may be null, in which case the result is dropped.
     */
    public static void getCurrentSessionWaybillSerial(final Context context, final GetCurrentSessionWaybillSerialCallbackListener listener) {
        AMv3HttpClient.getInstance(context).get("waybill/get", null, new GripV3HttpClient.GripV3HttpRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                String serial = null;
                // isNull is true both for a missing key and for a JSON null, so in either case the
                // listener gets a null serial rather than "".
                if (!jsonResponse.isNull("serial")) {
                    serial = jsonResponse.optString("serial", "");
                }
                if (listener != null) {
                    listener.onSuccess(serial);
                }
            }

            @Override
            public void onError(Error.ErrorType type, int serverStatus, String serverMessage) {
                String message;
                String errorCode;
                switch (type) {
                    case ServerError:
                        message = ErrorMessageBuilder.getCustomAMErrorMessage(context, serverStatus, serverMessage);
                        errorCode = "A" + serverStatus;
                        break;
                    case JSONError:
                        message = context.getResources().getString(R.string.waybill_check_error_json);
                        errorCode = "G392";
                        break;
                    case SocketTimeoutError:
                    case ConnectionTimeoutError:
                    case IOError:
                        message = context.getResources().getString(R.string.request_error_io);
                        errorCode = "G391";
                        break;
                    default:
                        message = context.getResources().getString(R.string.waybill_check_error_json);
                        errorCode = "G393";
                        break;
                }

                // The error is built and logged before it is passed on, so it appears in the log
                // even when no listener was given.
                Error error = new Error(type, errorCode, message);
                Log.e(User.class.getName(), error.toString());

                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    /**
     * Fetches the current waybill with an asynchronous GET to "waybill/get_current". On success it
     * builds the template first, then the settings, the waybill fields, the date, the estimate,
     * the locations and the estimated weights, then saves the waybill and calls the listener. Any
     * missing required key or bad number is reported as one JSON error code, and nothing is saved.
     */
    public static void downloadCurrentWaybill(final Context context, final WaybillDownloadListener listener) {
        AMv3HttpClient.getInstance(context).get("waybill/get_current", null, new GripV3HttpClient.GripV3HttpRequestListener() {
            @Override
            public void onSuccess(JSONObject jsonResponse) {
                try {
                    // Template
                    JSONObject templateJsonResponse = jsonResponse.getJSONObject("template");
                    Template template = null;
                    if (templateJsonResponse != null) {
                        String templateSerial = Utilities.checkJsonStringValue(context, templateJsonResponse.getString("serial"));
                        String templateKey = Utilities.checkJsonStringValue(context, templateJsonResponse.getString("key"));
                        String templateReference = Utilities.checkJsonStringValue(context, templateJsonResponse.getString("reference"));
                        int templateRelationId = templateJsonResponse.optInt("relation_id");
                        String wasteCode = Utilities.checkJsonStringValue(context, templateJsonResponse.getString("wastecode"));
                        boolean repetitive = templateJsonResponse.getBoolean("repetitive");
                        UnitTypes.UnitType unitType = UnitTypes.UnitType.fromInt(templateJsonResponse.getInt("unit_type"));
                        String product = Utilities.checkJsonStringValue(context, templateJsonResponse.getString("product"));

                        template = new Template(templateKey, templateSerial, templateReference, wasteCode, -1, -1, templateRelationId, unitType);
                        template.setRepetitive(repetitive);
                        // Repetitive and product are applied through setters after construction,
                        // because the constructor call above does not take them.
                        template.setProduct(product);
                    }

                    // Waybill
                    JSONObject waybillJsonResponse = jsonResponse.getJSONObject("waybill");
                    Waybill waybill;
                    // A waybill is built only when both the template and the waybill objects were
                    // parsed. Otherwise the listener gets the same JSON error as in the catch
                    // below.
                    if (waybillJsonResponse != null && template != null) {

                        // Settings
                        JSONObject settingsJson = waybillJsonResponse.getJSONObject("settings");
                        // Make sure that all settings have a default and can be empty
                        String weighingType = Utilities.checkJsonStringValue(context, settingsJson.optString("weighingtype", ConfigurationHelper.getInstance().getDefaultWeighingType()));
                        // Both integer settings arrive as strings and go through Integer.parseInt.
                        // "2" gives 2, but a non-numeric string throws NumberFormatException,
                        // which the outer catch turns into the JSON error with no waybill saved.
                        int weighingMoment = Integer.parseInt(settingsJson.optString("originweighing", String.valueOf(ConfigurationHelper.getInstance().getDefaultWeighingMoment())));
                        boolean estimateWeight = settingsJson.optBoolean("estimate_weight", ConfigurationHelper.getInstance().getDefaultEstimateWeight());
                        boolean largeShipment = settingsJson.optBoolean("large_shipment", ConfigurationHelper.getInstance().getDefaultLargeShipments());
                        boolean noEndDate = settingsJson.optBoolean("no_end_date", ConfigurationHelper.getInstance().getDefaultNoEndDate());
                        boolean autoFinishGps = settingsJson.optBoolean("autofinishgps", ConfigurationHelper.getInstance().getDefaultAutoFinishOnGps());
                        int autoFinishGpsDistance = Integer.parseInt(settingsJson.optString("autofinishgpsdistance", String.valueOf(ConfigurationHelper.getInstance().getDefaultAutoFinishOnGpsDistance())));
                        boolean newLocationSingleUse = settingsJson.optBoolean("newlocationsingleuse", ConfigurationHelper.getInstance().getDefaultNewLocationSingleUse());

                        JSONObject finishTypeJson = settingsJson.optJSONObject("finishtype");
                        // A missing finishtype object is swapped for an empty one, so every flag
                        // below takes its ConfigurationHelper default instead of throwing.
                        if (finishTypeJson == null) {
                            finishTypeJson = new JSONObject();
                        }
                        // Make sure that all settings have a default and can be empty
                        boolean manualMutation = finishTypeJson.optBoolean("manualmutation", ConfigurationHelper.getInstance().getDefaultManualMutation());
                        boolean waitForWeighing = finishTypeJson.optBoolean("waitforweighing", ConfigurationHelper.getInstance().getDefaultWaitForWeighing());
                        boolean executeWeighing = finishTypeJson.optBoolean("executeweighing", ConfigurationHelper.getInstance().getDefaultExecuteWeighing());
                        boolean combinationMutation = finishTypeJson.optBoolean("combinationmutation", ConfigurationHelper.getInstance().getDefaultCombinationMutation());
                        boolean tonnageMutation = finishTypeJson.optBoolean("tonnagemutation", ConfigurationHelper.getInstance().getDefaultTonnageMutation());

                        JSONObject overridableLocationJson = settingsJson.optJSONObject("overridablelocation");
                        if (overridableLocationJson == null) {
                            overridableLocationJson = new JSONObject();
                        }
                        // Make sure that all settings have a default and can be empty
                        boolean overridableOrigin = overridableLocationJson.optBoolean("overridable_herkomst", ConfigurationHelper.getInstance().getDefaultOverridableOrigin());
                        boolean overridableDestination = overridableLocationJson.optBoolean("overridable_bestemming", ConfigurationHelper.getInstance().getDefaultOverridableDestination());

                        JSONObject begeleidingsbriefJson = settingsJson.optJSONObject("signbegeleidingsbrief");
                        // As above, a missing signing object falls back to an empty one, so both
                        // signature flags take their defaults.
                        if (begeleidingsbriefJson == null) {
                            begeleidingsbriefJson = new JSONObject();
                        }
                        // Make sure that all settings have a default and can be empty
                        boolean signSignature2 = begeleidingsbriefJson.optBoolean("signature2", ConfigurationHelper.getInstance().getDefaultSignBegeleidingsbrief2());
                        boolean signSignature4 = begeleidingsbriefJson.optBoolean("signature4", ConfigurationHelper.getInstance().getDefaultSignBegeleidingsbrief4());

                        // Store settings
                        Waybill.Settings settings = new Waybill.Settings(autoFinishGps,
                                autoFinishGpsDistance,
                                weighingType,
                                weighingMoment,
                                newLocationSingleUse,
                                largeShipment,
                                noEndDate,
                                estimateWeight,
                                manualMutation,
                                waitForWeighing,
                                executeWeighing,
                                combinationMutation,
                                tonnageMutation,
                                signSignature2,
                                signSignature4,
                                overridableOrigin,
                                overridableDestination);

                        // Waybill
                        String serial = Utilities.checkJsonStringValue(context, waybillJsonResponse.getString("serial"));
                        // These waybill fields are read with getString, so each key must be
                        // present in the response, even when its value is empty. A missing key
                        // aborts the whole download through the catch.
                        String uuid = Utilities.checkJsonStringValue(context, waybillJsonResponse.getString("UUID"));
                        String referenceNumber = Utilities.checkJsonStringValue(context, waybillJsonResponse.getString("referencenumber"));
                        boolean checkLoad = waybillJsonResponse.getBoolean("check_load");
                        boolean useFreetrack = waybillJsonResponse.getBoolean("freetrack");
                        String dispensation = Utilities.checkJsonStringValue(context, waybillJsonResponse.getString("dispensation"));
                        String processingMethod = Utilities.checkJsonStringValue(context, waybillJsonResponse.getString("processing_method"));
                        String euralCode = Utilities.checkJsonStringValue(context, waybillJsonResponse.getString("euralcode"));
                        String key = Utilities.checkJsonStringValue(context, waybillJsonResponse.getString("key"));
                        String amountDescription = Utilities.checkJsonStringValue(context, waybillJsonResponse.getString("amount"));
                        String goodsItemDesignation = Utilities.checkJsonStringValue(context, waybillJsonResponse.getString("goods_item_designation"));
                        String deliveryDateStr = Utilities.checkJsonStringValue(context, waybillJsonResponse.getString("end_date"));
                        String estimatedWeightStr = Utilities.checkJsonStringValue(context, waybillJsonResponse.getString("estimated_weight"));

                        JSONObject signaturesJson = waybillJsonResponse.getJSONObject("signatures");
                        // The signatures object itself is required. A missing signature key inside
                        // it yields an empty string through optString.
                        String signature1 = Utilities.checkJsonStringValue(context, signaturesJson.optString("signature1"));
                        String signature2 = Utilities.checkJsonStringValue(context, signaturesJson.optString("signature2"));
                        String signature3 = Utilities.checkJsonStringValue(context, signaturesJson.optString("signature3"));
                        String signature4 = Utilities.checkJsonStringValue(context, signaturesJson.optString("signature4"));

                        // Create the waybill
                        waybill = new Waybill(template,
                                serial,
                                uuid,
                                referenceNumber,
                                key,
                                dispensation,
                                euralCode,
                                processingMethod,
                                checkLoad,
                                useFreetrack,
                                amountDescription,
                                goodsItemDesignation,
                                signature1,
                                signature2,
                                signature3,
                                signature4,
                                settings);

                        // Delivery date
                        if (!TextUtils.isEmpty(deliveryDateStr)) {
                            // Parses "yyyy-MM-dd" in the default locale, which gives local
                            // midnight of that day. getDeliveryDate later moves it to 23:59:59. If
                            // parsing fails, the stack trace is printed and the waybill simply has
                            // no delivery date.
                            try {
                                GregorianCalendar deliveryDate = new GregorianCalendar();
                                SimpleDateFormat calendarFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                deliveryDate.setTime(calendarFormat.parse(deliveryDateStr));

                                waybill.setDeliveryDate(deliveryDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        // Estimated weight
                        if (!TextUtils.isEmpty(estimatedWeightStr) && !estimatedWeightStr.equals("null")) {
                            // The estimate is skipped when it is empty or the literal text "null".
                            // A value such as "12.5" is stored as 12.5. An unparsable value is
                            // reported to Crashlytics and stored as 0.0, so the estimate is still
                            // marked as set.
                            double estimatedAmount = 0.0;
                            try {
                                estimatedAmount = Double.parseDouble(estimatedWeightStr);
                            } catch (NumberFormatException e) {
                                FirebaseCrashlytics.getInstance().recordException(new IllegalStateException("Unable to parse estimatedWeight string in waybill: " + serial, e));
                            }
                            waybill.setEstimatedAmount(estimatedAmount);
                        }

                        // Origin
                        if (!waybillJsonResponse.isNull("origin")) {
                            // getJSONObject here and getInt for the id and relation id throw when
                            // they are missing, which aborts the download. Latitude and longitude
                            // must also be numbers.
                            JSONObject originJsonResponse = waybillJsonResponse.getJSONObject("origin");
                            int locationId = originJsonResponse.getInt("id");
                            String name = Utilities.checkJsonStringValue(context, originJsonResponse.getString("name"));
                            String street = Utilities.checkJsonStringValue(context, originJsonResponse.getString("street"));
                            String houseNr = Utilities.checkJsonStringValue(context, originJsonResponse.getString("housenr"));
                            String postalCode = Utilities.checkJsonStringValue(context, originJsonResponse.getString("zipcode"));
                            String city = Utilities.checkJsonStringValue(context, originJsonResponse.getString("city"));
                            double latitude = originJsonResponse.getDouble("latitude");
                            double longitude = originJsonResponse.getDouble("longitude");
                            String description = Utilities.checkJsonStringValue(context, originJsonResponse.getString("descr"));
                            String emailAddress = Utilities.checkJsonStringValue(context, originJsonResponse.getString("email"));
                            int relationID = originJsonResponse.getInt("relation_id");
                            String countryCode = Utilities.checkJsonStringValue(context, originJsonResponse.getString("country_code"));
                            String country = Utilities.checkJsonStringValue(context, originJsonResponse.getString("country"));

                            // setOrigin wraps this TBLocation into a Location, replacing the
                            // template or empty location set by the constructor. The chooseOrigin
                            // override below replaces the template's value, so a concrete origin
                            // from the server always disables choosing one.
                            TBLocation origin = new TBLocation(name, street, houseNr, postalCode, city, country, countryCode, latitude, longitude, description, false, emailAddress, relationID);
                            origin.setLocationId(locationId);

                            // Store the origin in the waybill
                            waybill.setOrigin(origin);

                            // Since the waybill contains a specific origin, override the template for 'chooseOrigin'
                            waybill.setTemplateChooseOrigin(false);
                        } else {
                            // The waybill has no origin location. Override the template to allow the user to choose an origin.
                            waybill.setTemplateChooseOrigin(true);
                        }

                        // Destination
                        if (!waybillJsonResponse.isNull("destination")) {
                            // Handled like the origin. When the server sends a destination, it
                            // replaces the constructor's location and chooseDestination is forced
                            // to false. When it sends none, chooseDestination is forced to true,
                            // whatever the template said.
                            JSONObject destinationJsonResponse = waybillJsonResponse.optJSONObject("destination");
                            int locationId = destinationJsonResponse.getInt("id");
                            String name = Utilities.checkJsonStringValue(context, destinationJsonResponse.getString("name"));
                            String street = Utilities.checkJsonStringValue(context, destinationJsonResponse.getString("street"));
                            String houseNr = Utilities.checkJsonStringValue(context, destinationJsonResponse.getString("housenr"));
                            String postalCode = Utilities.checkJsonStringValue(context, destinationJsonResponse.getString("zipcode"));
                            String city = Utilities.checkJsonStringValue(context, destinationJsonResponse.getString("city"));
                            double latitude = destinationJsonResponse.getDouble("latitude");
                            double longitude = destinationJsonResponse.getDouble("longitude");
                            String description = Utilities.checkJsonStringValue(context, destinationJsonResponse.getString("descr"));
                            String emailAddress = Utilities.checkJsonStringValue(context, destinationJsonResponse.getString("email"));
                            int relationID = destinationJsonResponse.getInt("relation_id");
                            String countryCode = Utilities.checkJsonStringValue(context, destinationJsonResponse.getString("country_code"));
                            String country = Utilities.checkJsonStringValue(context, destinationJsonResponse.getString("country"));

                            TBLocation destination = new TBLocation(name, street, houseNr, postalCode, city, country, countryCode, latitude, longitude, description, false, emailAddress, relationID);
                            destination.setLocationId(locationId);

                            // Store the destination in the waybill
                            waybill.setDestination(destination);

                            // Since the waybill contains a specific destination, override the template for 'chooseDestination'
                            waybill.setTemplateChooseDestination(false);
                        } else {
                            // The waybill has no destination location. Override the template to allow the user to choose a destination.
                            waybill.setTemplateChooseDestination(true);
                        }

                        // Estimated weights
                        if (!waybillJsonResponse.isNull("estimated_weights")) {
                            // Each entry is turned into an EstimatedWeight with id -1. Entries
                            // that are not objects are skipped. The numeric fields go through the
                            // Utilities check helpers. A null or non-array value leaves the
                            // constructor's empty list in place.
                            JSONArray jsonArray = waybillJsonResponse.optJSONArray("estimated_weights");
                            if (jsonArray != null) {
                                ArrayList<EstimatedWeight> estimatedWeights = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                                    if (jsonObject != null) {
                                        double density = Utilities.checkJsonDoubleValue(context, jsonObject.getString("density"));
                                        double weight = Utilities.checkJsonDoubleValue(context, jsonObject.getString("weight"));
                                        String weighingDate = Utilities.checkJsonStringValue(context, jsonObject.getString("date"));
                                        int locationId = Utilities.checkJsonIntValue(context, jsonObject.getString("location_id"));

                                        // This defaults to the current time. It stays that way
                                        // when the date string is empty or does not match
                                        // "yyyy-MM-dd HH:mm:ss".
                                        GregorianCalendar estimatedWeightDate = new GregorianCalendar();

                                        // Date
                                        if (!TextUtils.isEmpty(weighingDate)) {
                                            try {
                                                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                                Date dateObj = dateFormat.parse(weighingDate);
                                                estimatedWeightDate.setTime(dateObj);
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                        estimatedWeights.add(new EstimatedWeight(-1, weight, density, estimatedWeightDate, locationId));
                                    }
                                }
                                // This replaces the whole list rather than adding to it, so the
                                // waybill holds exactly the entries from this response.
                                waybill.setEstimatedWeights(estimatedWeights);
                            }
                        }

                        // The waybill is saved before the listener runs, so a load call made from
                        // onSuccess already returns this waybill. Because saving is the last
                        // parsing step, a failure at any earlier point leaves the previously
                        // stored waybill untouched.
                        waybill.save(context);

                        if (listener != null) {
                            listener.onSuccess(waybill);
                        }
                    } else {
                        Error error = new Error(Error.ErrorType.JSONError, "G392", context.getResources().getString(R.string.waybill_check_error_json));
                        Log.e(Waybill.class.getName(), error.toString());

                        if (listener != null) {
                            listener.onError(error);
                        }
                    }
                } catch (JSONException | NumberFormatException e) {
                    // Both exception types end up as the same JSON error. A malformed number in
                    // the settings is therefore reported exactly like a missing key.
                    FirebaseCrashlytics.getInstance().recordException(e);

                    Error error = new Error(Error.ErrorType.JSONError, "G392", context.getResources().getString(R.string.waybill_check_error_json));
                    Log.e(Waybill.class.getName(), error.toString());

                    if (listener != null) {
                        listener.onError(error);
                    }
                }
            }

            @Override
            public void onError(Error.ErrorType type, int serverStatus, String serverMessage) {
                String message;
                String errorCode;
                switch (type) {
                    case ServerError:
                        message = TBV3ErrorMessageParser.getCustomAMErrorMessage(context, serverStatus, serverMessage);
                        errorCode = "A" + serverStatus;
                        break;
                    case JSONError:
                        message = context.getResources().getString(R.string.waybill_check_error_json);
                        errorCode = "G392";
                        break;
                    case SocketTimeoutError:
                    case ConnectionTimeoutError:
                    case IOError:
                        message = context.getResources().getString(R.string.request_error_io);
                        errorCode = "G391";
                        break;
                    default:
                        message = context.getResources().getString(R.string.waybill_check_error_json);
                        errorCode = "G393";
                        break;
                }

                Error error = new Error(type, errorCode, message);
                Log.e(Waybill.class.getName(), error.toString());

                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    /**
     * Returns null when nothing is stored, after clearStorage or remove, or when the stored text
     * is not valid JSON; that last case is also reported to Crashlytics. A loaded waybill has
     * empty weighings and notes until obtainWeighingsAndNotes is called.
     */
    public static Waybill load(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("Grip.Waybill", Context.MODE_PRIVATE);
        String waybillJsonString = sharedPreferences.getString("currentWaybill", "");
        if (!TextUtils.isEmpty(waybillJsonString)) {
            try {
                JSONObject jsonObject = new JSONObject(waybillJsonString);
                return new Waybill(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        return null;
    }

    /**
     * Clears whatever waybill is stored, regardless of its serial. The empty string makes load
     * return null, and "-" is the same placeholder serial that remove compares against.
     */
    public static void clearStorage(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Grip.Waybill", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("currentWaybill", "");
        editor.putString("storedWaybillSerial", "-");
        editor.apply();
    }

    /**
     * Overwrites any previously stored waybill with this one. It writes the JSON and the serial in
     * one edit, so the two keys always describe the same waybill. apply persists in the
     * background, while later reads in this process see the new values at once.
     */
    public void save(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Grip.Waybill", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        JSONObject jsonObject = toJson();
        editor.putString("currentWaybill", jsonObject.toString());
        editor.putString("storedWaybillSerial", mSerial);
        editor.apply();
    }

    /**
     * Unlike clearStorage, this leaves storage alone when another waybill has been saved since. If
     * this instance has serial "A" and the stored serial is "B", nothing changes.
     */
    public void remove(Context context) {
        // Check if the waybill is currently stored as provided in this instance.
        // If so, delete the stored waybill, since it is no longer active.
        SharedPreferences prefs = context.getSharedPreferences("Grip.Waybill", Context.MODE_PRIVATE);
        if (mSerial.equals(prefs.getString("storedWaybillSerial", "-"))) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("currentWaybill", "");
            editor.putString("storedWaybillSerial", "-");
            editor.apply();
        }
    }

    /**
     * Only changes the in-memory list. Weighings are not part of toJson, so save does not store
     * them.
     */
    public void addWeighing(Weighing weighing) {
        mWeighings.add(weighing);
    }

    @SuppressWarnings("unused")
    public void setWeighings(ArrayList<Weighing> weighings) {
        mWeighings = weighings;
    }

    /**
     * Added entries are in-memory until save runs, which then writes them as part of the
     * estimatedWeights array.
     */
    public void addEstimatedWeights(EstimatedWeight estimatedWeight) {
        mEstimatedWeights.add(estimatedWeight);
    }

    @SuppressWarnings("unused")
    public void setEstimatedWeights(ArrayList<EstimatedWeight> estimatedWeights) {
        mEstimatedWeights = estimatedWeights;
    }

    public void setNotes(ArrayList<Note> notes) {
        mNotes = notes;
    }

    @SuppressWarnings("WeakerAccess")
    public void setDeliveryDate(GregorianCalendar deliveryDate) {
        mDeliveryDate = deliveryDate;
    }

    @SuppressWarnings("unused")
    public void setEstimatedAmount(Double estimatedAmount) {
        mEstimatedAmount = estimatedAmount;
    }

    /**
     * Wraps the TBLocation in a Location snapshot, so later changes to the TBLocation do not reach
     * the waybill.
     */
    @SuppressWarnings("WeakerAccess")
    public void setOrigin(TBLocation origin) {
        setOrigin(new Location(origin));
    }

    @SuppressWarnings("WeakerAccess")
    public void setDestination(TBLocation destination) {
        setDestination(new Location(destination));
    }

    @SuppressWarnings("WeakerAccess")
    public void setOrigin(Location origin) {
        mOrigin = origin;
    }

    @SuppressWarnings("WeakerAccess")
    public void setDestination(Location destination) {
        mDestination = destination;
    }

    /**
     * These setters overwrite the values copied from the template. downloadCurrentWaybill uses
     * them to allow or forbid choosing a location, depending on whether the server sent one.
     */
    public void setTemplateChooseOrigin(boolean chooseOrigin) {
        mTemplateChooseOrigin = chooseOrigin;
    }

    public void setTemplateChooseDestination(boolean chooseDestination) {
        mTemplateChooseDestination = chooseDestination;
    }

    /**
     * A snapshot of a location's fields, held by the waybill. The constructors are private, so
     * only Waybill code creates instances. As a non-static inner class, each instance also keeps a
     * reference to its enclosing Waybill.
     */
    public class Location {

        private int mId;
        private int mRelationId;
        private String mName;
        private String mStreet;
        private String mHouseNr;
        private String mCity;
        private String mPostalCode;
        private String mCountry;
        private String mDescription;
        private String mEmailAddress;
        private String mCountryCode;
        private Double mLatitude;
        private Double mLongitude;
        private String mTemplateSerial;

        /**
         * Copies each field out of the TBLocation, including its id and template serial, so
         * toTBLocation can rebuild an equivalent object.
         */
        private Location(TBLocation tbLocation) {
            mId = tbLocation.getLocationId();
            mRelationId = tbLocation.getRelationID();
            mName = tbLocation.getName();
            mStreet = tbLocation.getStreet();
            mHouseNr = tbLocation.getHouseNr();
            mCity = tbLocation.getCity();
            mPostalCode = tbLocation.getPostalCode();
            mCountry = tbLocation.getCountry();
            mDescription = tbLocation.getDescription();
            mEmailAddress = tbLocation.getEmailAddress();
            mCountryCode = tbLocation.getCountryCode();
            mLatitude = tbLocation.getLatitude();
            mLongitude = tbLocation.getLongitude();
            mTemplateSerial = tbLocation.getTemplateSerial();
        }

        /**
         * Reads what toJson below writes. Missing ids become -1 and missing strings "". Missing
         * coordinates become -1000, the marker that hasGpsCoordinates checks for.
         */
        private Location(JSONObject jsonObject) {
            mId = jsonObject.optInt("id", -1);
            mRelationId = jsonObject.optInt("relationId", -1);
            mName = jsonObject.optString("name", "");
            mStreet = jsonObject.optString("street", "");
            mHouseNr = jsonObject.optString("houseNr", "");
            mCity = jsonObject.optString("city", "");
            mPostalCode = jsonObject.optString("postalCode", "");
            mCountry = jsonObject.optString("country", "");
            mDescription = jsonObject.optString("description", "");
            mEmailAddress = jsonObject.optString("emailAddress", "");
            mCountryCode = jsonObject.optString("countryCode", "");
            mLatitude = jsonObject.optDouble("latitude", -1000);
            mLongitude = jsonObject.optDouble("longitude", -1000);
            mTemplateSerial = jsonObject.optString("templateSerial", "");
        }

        /**
         * Keys here must match the JSON constructor above. A JSONException is reported, and the
         * partly filled object is returned.
         */
        private JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("id", mId);
                jsonObject.put("relationId", mRelationId);
                jsonObject.put("name", mName);
                jsonObject.put("street", mStreet);
                jsonObject.put("houseNr", mHouseNr);
                jsonObject.put("city", mCity);
                jsonObject.put("postalCode", mPostalCode);
                jsonObject.put("country", mCountry);
                jsonObject.put("description", mDescription);
                jsonObject.put("emailAddress", mEmailAddress);
                jsonObject.put("countryCode", mCountryCode);
                jsonObject.put("latitude", mLatitude);
                jsonObject.put("longitude", mLongitude);
                jsonObject.put("templateSerial", mTemplateSerial);
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return jsonObject;
        }

        public boolean hasGpsCoordinates() {
            // Both coordinates must differ from the -1000 marker. A location loaded with latitude
            // 52.1 but no longitude key has longitude -1000, so this returns false.
            return mLatitude != -1000 && mLongitude != -1000;
        }

        public TBLocation toTBLocation() {
            // Rebuilds a TBLocation from the snapshot. The id and template serial are set
            // afterwards, because the constructor call does not take them.
            TBLocation tbLocation = new TBLocation(mName, mStreet, mHouseNr, mPostalCode, mCity, mCountry, mCountryCode, mLatitude, mLongitude, mDescription, false, mEmailAddress, mRelationId);
            tbLocation.setLocationId(mId);
            tbLocation.setTemplateSerial(getTemplateSerial());
            return tbLocation;
        }

        @SuppressWarnings("unused")
        public int getId() {
            return mId;
        }

        public int getRelationId() {
            return mRelationId;
        }

        public String getName() {
            return mName;
        }

        /**
         * Joins street and house number with one space only when both are present. "Main" and "12"
         * give "Main 12", only "12" gives "12", and an empty house number returns the street as it
         * is, even if that is empty too.
         */
        public String getAddress() {
            if (TextUtils.isEmpty(mHouseNr)) {
                return mStreet;
            } else if (TextUtils.isEmpty(mStreet)) {
                return mHouseNr;
            } else {
                return mStreet + " " + mHouseNr;
            }
        }

        @SuppressWarnings("WeakerAccess")
        public String getStreet() {
            return mStreet;
        }

        @SuppressWarnings("unused")
        public String getHouseNr() {
            return mHouseNr;
        }

        @SuppressWarnings("WeakerAccess")
        public String getCity() {
            return mCity;
        }

        @SuppressWarnings("unused")
        public String getPostalCode() {
            return mPostalCode;
        }

        @SuppressWarnings("unused")
        public String getCountry() {
            return mCountry;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getEmailAddress() {
            return mEmailAddress;
        }

        @SuppressWarnings("unused")
        public String getCountryCode() {
            return mCountryCode;
        }

        @SuppressWarnings("unused")
        public Double getLatitude() {
            return mLatitude;
        }

        @SuppressWarnings("unused")
        public Double getLongitude() {
            return mLongitude;
        }

        public String getTemplateSerial() {
            return mTemplateSerial;
        }
    }

    /**
     * Per-waybill behaviour flags. They come either from the server fields through the public
     * constructor or from the saved JSON, where every missing value falls back to the
     * ConfigurationHelper default at load time.
     */
    public static class Settings {

        private boolean mAutoFinishGps;
        private int mAutoFinishGpsDistance;
        private String mWeighingType;
        private int mWeighingMoment;
        private boolean mNewLocationSingleUse;
        private boolean mLargeShipment;
        private boolean mNoEndDate;
        private boolean mEstimateWeight;

        private boolean mFinishTypeManualMutation;
        private boolean mFinishTypeWaitForWeighing;
        private boolean mFinishTypeExecuteWeighing;
        private boolean mFinishTypeCombinationMutation;
        private boolean mFinishTypeTonnageMutation;

        private boolean mSignSignature2;
        private boolean mSignSignature4;

        private boolean mOverridableOrigin;
        private boolean mOverridableDestination;

        @SuppressWarnings("WeakerAccess")
        public Settings(boolean autoFinishGps,
                        int autoFinishGpsDistance,
                        String weighingType,
                        int weighingMoment,
                        boolean newLocationSingleUse,
                        boolean largeShipment,
                        boolean noEndDate,
                        boolean estimateWeight,
                        boolean finishTypeManualMutation,
                        boolean finishTypeWaitForWeighing,
                        boolean finishTypeExecuteWeighing,
                        boolean finishTypeCombinationMutation,
                        boolean finishTypeTonnageMutation,
                        boolean signSignature2,
                        boolean signSignature4,
                        boolean overridableOrigin,
                        boolean overridableDestination) {

            mAutoFinishGps = autoFinishGps;
            mAutoFinishGpsDistance = autoFinishGpsDistance;
            mWeighingType = weighingType;
            mWeighingMoment = weighingMoment;
            mNewLocationSingleUse = newLocationSingleUse;
            mLargeShipment = largeShipment;
            mNoEndDate = noEndDate;
            mEstimateWeight = estimateWeight;

            mFinishTypeManualMutation = finishTypeManualMutation;
            mFinishTypeWaitForWeighing = finishTypeWaitForWeighing;
            mFinishTypeExecuteWeighing = finishTypeExecuteWeighing;
            mFinishTypeCombinationMutation = finishTypeCombinationMutation;
            mFinishTypeTonnageMutation = finishTypeTonnageMutation;

            mSignSignature2 = signSignature2;
            mSignSignature4 = signSignature4;

            mOverridableOrigin = overridableOrigin;
            mOverridableDestination = overridableDestination;
        }

        /**
         * A null object, or any missing key, gives the current ConfigurationHelper default. A
         * saved waybill can therefore pick up changed defaults for keys it never stored. The key
         * "endDate" holds the no-end-date flag, matching toJson.
         */
        private Settings(JSONObject jsonObject) {
            if (jsonObject != null) {
                mAutoFinishGps = jsonObject.optBoolean("autoFinishGps", ConfigurationHelper.getInstance().getDefaultAutoFinishOnGps());
                mAutoFinishGpsDistance = jsonObject.optInt("autoFinishGpsDistance", ConfigurationHelper.getInstance().getDefaultAutoFinishOnGpsDistance());
                mWeighingType = jsonObject.optString("weighingType", ConfigurationHelper.getInstance().getDefaultWeighingType());
                mWeighingMoment = jsonObject.optInt("weighingMoment", ConfigurationHelper.getInstance().getDefaultWeighingMoment());
                mNewLocationSingleUse = jsonObject.optBoolean("newLocationSingleUse", ConfigurationHelper.getInstance().getDefaultNewLocationSingleUse());
                mLargeShipment = jsonObject.optBoolean("largeShipment", ConfigurationHelper.getInstance().getDefaultLargeShipments());
                mNoEndDate = jsonObject.optBoolean("endDate", ConfigurationHelper.getInstance().getDefaultNoEndDate());
                mEstimateWeight = jsonObject.optBoolean("estimateWeight", ConfigurationHelper.getInstance().getDefaultEstimateWeight());

                JSONObject finishTypeJsonObj = jsonObject.optJSONObject("finishType");
                // The finish-type flags are nested in their own object. When it is missing, all
                // five take their defaults, just as when it is present but empty.
                if (finishTypeJsonObj != null) {
                    mFinishTypeManualMutation = finishTypeJsonObj.optBoolean("manualMutation", ConfigurationHelper.getInstance().getDefaultManualMutation());
                    mFinishTypeWaitForWeighing = finishTypeJsonObj.optBoolean("waitForWeighing", ConfigurationHelper.getInstance().getDefaultWaitForWeighing());
                    mFinishTypeExecuteWeighing = finishTypeJsonObj.optBoolean("executeWeighing", ConfigurationHelper.getInstance().getDefaultExecuteWeighing());
                    mFinishTypeCombinationMutation = finishTypeJsonObj.optBoolean("combinationMutation", ConfigurationHelper.getInstance().getDefaultCombinationMutation());
                    mFinishTypeTonnageMutation =  finishTypeJsonObj.optBoolean("tonnageMutation", ConfigurationHelper.getInstance().getDefaultTonnageMutation());
                } else {
                    mFinishTypeManualMutation = ConfigurationHelper.getInstance().getDefaultManualMutation();
                    mFinishTypeWaitForWeighing = ConfigurationHelper.getInstance().getDefaultWaitForWeighing();
                    mFinishTypeExecuteWeighing = ConfigurationHelper.getInstance().getDefaultExecuteWeighing();
                    mFinishTypeCombinationMutation = ConfigurationHelper.getInstance().getDefaultCombinationMutation();
                    mFinishTypeTonnageMutation =  ConfigurationHelper.getInstance().getDefaultTonnageMutation();
                }

                mSignSignature2 = jsonObject.optBoolean("signSignature2", ConfigurationHelper.getInstance().getDefaultSignBegeleidingsbrief2());
                mSignSignature4 = jsonObject.optBoolean("signSignature4", ConfigurationHelper.getInstance().getDefaultSignBegeleidingsbrief4());

                mOverridableOrigin = jsonObject.optBoolean("overridableOrigin", ConfigurationHelper.getInstance().getDefaultOverridableOrigin());
                mOverridableDestination = jsonObject.optBoolean("overridableDestination", ConfigurationHelper.getInstance().getDefaultOverridableDestination());
            } else {
                mAutoFinishGps = ConfigurationHelper.getInstance().getDefaultAutoFinishOnGps();
                mAutoFinishGpsDistance = ConfigurationHelper.getInstance().getDefaultAutoFinishOnGpsDistance();
                mWeighingType = ConfigurationHelper.getInstance().getDefaultWeighingType();
                mWeighingMoment = ConfigurationHelper.getInstance().getDefaultWeighingMoment();
                mNewLocationSingleUse = ConfigurationHelper.getInstance().getDefaultNewLocationSingleUse();
                mLargeShipment = ConfigurationHelper.getInstance().getDefaultLargeShipments();
                mNoEndDate = ConfigurationHelper.getInstance().getDefaultNoEndDate();
                mEstimateWeight = ConfigurationHelper.getInstance().getDefaultEstimateWeight();

                mFinishTypeManualMutation = ConfigurationHelper.getInstance().getDefaultManualMutation();
                mFinishTypeWaitForWeighing = ConfigurationHelper.getInstance().getDefaultWaitForWeighing();
                mFinishTypeExecuteWeighing = ConfigurationHelper.getInstance().getDefaultExecuteWeighing();
                mFinishTypeCombinationMutation = ConfigurationHelper.getInstance().getDefaultCombinationMutation();
                mFinishTypeTonnageMutation = ConfigurationHelper.getInstance().getDefaultTonnageMutation();

                mSignSignature2 = ConfigurationHelper.getInstance().getDefaultSignBegeleidingsbrief2();
                mSignSignature4 = ConfigurationHelper.getInstance().getDefaultSignBegeleidingsbrief4();

                mOverridableOrigin = ConfigurationHelper.getInstance().getDefaultOverridableOrigin();
                mOverridableDestination = ConfigurationHelper.getInstance().getDefaultOverridableDestination();
            }
        }

        /**
         * Writes the camelCase keys that the JSON constructor above reads, which differ from the
         * lowercase keys the server sends. The finish-type flags go into a nested object.
         */
        private JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("autoFinishGps", mAutoFinishGps);
                jsonObject.put("autoFinishGpsDistance", mAutoFinishGpsDistance);
                jsonObject.put("weighingType", mWeighingType);
                jsonObject.put("weighingMoment", mWeighingMoment);
                jsonObject.put("newLocationSingleUse", mNewLocationSingleUse);
                jsonObject.put("largeShipment", mLargeShipment);
                jsonObject.put("endDate", mNoEndDate);
                jsonObject.put("estimateWeight", mEstimateWeight);

                JSONObject finishTypeJsonObj = new JSONObject();
                finishTypeJsonObj.put("manualMutation", mFinishTypeManualMutation);
                finishTypeJsonObj.put("waitForWeighing", mFinishTypeWaitForWeighing);
                finishTypeJsonObj.put("executeWeighing", mFinishTypeExecuteWeighing);
                finishTypeJsonObj.put("combinationMutation", mFinishTypeCombinationMutation);
                finishTypeJsonObj.put("tonnageMutation", mFinishTypeTonnageMutation);
                jsonObject.put("finishType", finishTypeJsonObj);

                jsonObject.put("signSignature2", mSignSignature2);
                jsonObject.put("signSignature4", mSignSignature4);

                jsonObject.put("overridableOrigin", mOverridableOrigin);
                jsonObject.put("overridableDestination", mOverridableDestination);
            } catch (JSONException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return jsonObject;
        }
    }

    /**
     * onSuccess may receive null when the server response has no serial or a JSON null for it.
     */
    public interface GetCurrentSessionWaybillSerialCallbackListener {
        void onSuccess(String serial);
        void onError(Error error);
    }

    /**
     * onSuccess receives a waybill that has already been saved to shared preferences. onError
     * receives an Error with a message and code already filled in.
     */
    public interface WaybillDownloadListener {
        void onSuccess(Waybill waybill);
        void onError(Error error);
    }
}
