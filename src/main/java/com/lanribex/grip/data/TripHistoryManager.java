/*
 * Static helpers for the local trip history: trip results and weighings, each kept through its own
 * database adapter. createTripResult snapshots a waybill together with the current preferences
 * into a stored TripResult. getAllTripResults reads results back and recomputes each total weight
 * by summing the weighings filed under that trip's waybill serial in the trip's unit. Other
 * methods save weighings, check for duplicates, fetch single or today's results, and delete
 * entries older than a number of hours. Every method opens and closes its own connection, so calls
 * can come in any order.
 */
package com.lanribex.grip.data;

import android.content.Context;
import android.database.Cursor;

import com.lanribex.grip.R;
import com.lanribex.grip.domain.TripResult;
import com.lanribex.grip.domain.Weighing;
import com.lanribex.grip.models.Waybill;
import com.lanribex.grip.persistence.PreferencesHelper;
import com.lanribex.grip.persistence.TripResultsDbAdapter;
import com.lanribex.grip.persistence.WeighingsDbAdapter;
import com.lanribex.library.DateTimeUtils;
import com.lanribex.library.UnitTypes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;

public class TripHistoryManager {

    /**
     * Returns -1 without touching the database when the waybill is null. Otherwise it builds a
     * TripResult from the waybill and the current preferences, stores it, and returns the row id
     * the adapter reports.
     */
    public static long createTripResult(Context context, Waybill waybill, int resultID) {
        if(waybill == null) {
            return -1;
        }

        //Determine origin name, address and location type
        String originName;
        int originLocationType;
        String originAddress = "";
        String originPostalCode = "";
        String originCity = "";
        // Origin location type codes set below: 3 with the multiple-locations label when the
        // origin is overridable and there is no planning, 2 for a location stored in preferences,
        // 4 with the unknown label when none is stored, and 1 for the waybill's own origin. For
        // example, an overridable origin with planning present skips this branch, enters the next
        // because planning is present, and gets 2 or 4.
        if( waybill.isSettingOverridableOrigin() && !PreferencesHelper.getInstance().getCurrentWaybillHasPlanning() ) {
            originName = context.getResources().getString(R.string.multipleoriginlocationsname);
            originLocationType = 3;
        }
        else if(PreferencesHelper.getInstance().getCurrentWaybillHasPlanning() || waybill.isTemplateChooseOrigin()) {
            // With planning present or a template-chosen origin, the location saved in preferences
            // is used. When none is saved, the name is the unknown label and the address, postal
            // code and city stay empty strings.
            if(PreferencesHelper.getInstance().getCurrentWaybillOriginLocation() == null) {
                originName = context.getResources().getString(R.string.unknown);
                originLocationType = 4;
            }
            else {
                originName = PreferencesHelper.getInstance().getCurrentWaybillOriginLocation().getName();
                originAddress = PreferencesHelper.getInstance().getCurrentWaybillOriginLocation().getAddress();
                originPostalCode = PreferencesHelper.getInstance().getCurrentWaybillOriginLocation().getPostalCode();
                originCity = PreferencesHelper.getInstance().getCurrentWaybillOriginLocation().getCity();
                originLocationType = 2;
            }
        }
        else {
            // In the fallback branch the waybill's origin must be non-null, because its getters
            // are called on it directly.
            originName = waybill.getOrigin().getName();
            originAddress = waybill.getOrigin().getAddress();
            originPostalCode = waybill.getOrigin().getPostalCode();
            originCity = waybill.getOrigin().getCity();
            originLocationType = 1;
        }

        //Determine destination name, address and location type
        String destinationName;
        int destinationLocationType;
        String destinationAddress = "";
        String destinationPostalCode = "";
        String destinationCity = "";
        // The destination follows the same four-way rule as the origin, using its own overridable
        // and template settings and the stored destination location.
        if(waybill.isSettingOverridableDestination() && !PreferencesHelper.getInstance().getCurrentWaybillHasPlanning() ) {
            destinationName = context.getResources().getString(R.string.multipledestinationlocationsname);
            destinationLocationType = 3;
        }
        else if(PreferencesHelper.getInstance().getCurrentWaybillHasPlanning() || waybill.isTemplateChooseDestination()) {
            if(PreferencesHelper.getInstance().getCurrentWaybillDestinationLocation() == null) {
                destinationName = context.getResources().getString(R.string.unknown);
                destinationLocationType = 4;
            }
            else {
                destinationName = PreferencesHelper.getInstance().getCurrentWaybillDestinationLocation().getName();
                destinationAddress = PreferencesHelper.getInstance().getCurrentWaybillDestinationLocation().getAddress();
                destinationPostalCode = PreferencesHelper.getInstance().getCurrentWaybillDestinationLocation().getPostalCode();
                destinationCity = PreferencesHelper.getInstance().getCurrentWaybillDestinationLocation().getCity();
                destinationLocationType = 2;
            }
        }
        else {
            destinationName = waybill.getDestination().getName();
            destinationAddress = waybill.getDestination().getAddress();
            destinationPostalCode = waybill.getDestination().getPostalCode();
            destinationCity = waybill.getDestination().getCity();
            destinationLocationType = 1;
        }

        // The date is the moment of creation, and truck license and trip count are read from
        // preferences now, so the stored row is a snapshot of them. The estimated amount passes
        // through double, so the BigDecimal holds that double's exact binary value; for example,
        // 0.1 becomes 0.1000000000000000055511151231257827...
        TripResult result = new TripResult(	resultID,
                new GregorianCalendar(),
                originName,
                originAddress,
                originPostalCode,
                originCity,
                originLocationType,
                destinationName,
                destinationAddress,
                destinationPostalCode,
                destinationCity,
                destinationLocationType,
                PreferencesHelper.getInstance().getTruckLicense(),
                waybill.isTemplateRepetitive(),
                PreferencesHelper.getInstance().getTripCount(),
                waybill.getTemplateProduct(),
                waybill.getTemplateWasteCode(),
                waybill.getProcessMethod(),
                waybill.getEuralCode(),
                waybill.getTemplateReference(),
                waybill.getReferenceNumber(),
                waybill.getSerial(),
                waybill.getKey(),
                waybill.getAmountDescription(),
                waybill.getTemplateUnitType(),
                waybill.getGoodsItemDesignation(),
                new BigDecimal(waybill.getEstimatedAmount().doubleValue()));

        // The trip result is written through its own writable connection, which is closed before
        // the row id is returned.
        TripResultsDbAdapter tripResultsDbAdapter = new TripResultsDbAdapter(context);
        tripResultsDbAdapter.openWritable();
        long rowID = tripResultsDbAdapter.createTripResult(result);
        tripResultsDbAdapter.close();
        return rowID;
    }

    /**
     * Stores one weighing through its own writable connection. Whether it inserts or updates is
     * decided inside createOrUpdateWeighing.
     */
    public static void saveWeighing(Context context, Weighing weighing) {
        WeighingsDbAdapter adapter = new WeighingsDbAdapter(context);
        adapter.openWritable();
        adapter.createOrUpdateWeighing(weighing);
        adapter.close();
    }

    /**
     * Loads all stored trip results and sorts them by TripResult's natural ordering. It then sets
     * each result's total weight to a fresh sum of its weighings. The new totals live only in the
     * returned objects and are not written back to the database.
     */
    public static ArrayList<TripResult> getAllTripResults(Context context) {
        ArrayList<TripResult> tripResults = new ArrayList<TripResult>();

        TripResultsDbAdapter dbAdapter = new TripResultsDbAdapter(context);
        dbAdapter.openReadable();
        Cursor c = dbAdapter.fetchAllTripResults();
        c.moveToFirst();
        while(!c.isAfterLast()) {
            TripResult item = getTripResultFromCursor(c);
            tripResults.add(item);
            c.moveToNext();
        }
        c.close();
        dbAdapter.close();

        Collections.sort(tripResults);

        //Get all weighings from result and set total weight for each result
        for(TripResult tripResult : tripResults) {
            double totalWeight = 0;
            // Runs one separate weighings query per trip result, matched on the trip's waybill
            // serial.
            ArrayList<Weighing> weighings = getWeighingsForWeighbill(context, tripResult.getWaybillSerial());
            for(Weighing weighing : weighings) {
                // Each weighing is converted to the trip's unit before summing. For example,
                // weighings that normalize to 1.5 and 2.0 give 3.5, and a trip with no weighings
                // gets 0.
                totalWeight += weighing.getNormalizedWeight(tripResult.getUnitType());
            }
            tripResult.setTotalWeight(new BigDecimal(totalWeight));
        }

        return tripResults;
    }

    /**
     * Returns the results that fetchTripResultsByDate matches for the current time, in cursor
     * order and unsorted. Their total weight is the stored column value, not the recomputed sum
     * that getAllTripResults uses.
     */
    public static ArrayList<TripResult> getDriveResultsForToday(Context context) {
        ArrayList<TripResult> tripResults = new ArrayList<TripResult>();

        TripResultsDbAdapter dbAdapter = new TripResultsDbAdapter(context);
        dbAdapter.openReadable();
        Cursor c = dbAdapter.fetchTripResultsByDate(new GregorianCalendar());
        c.moveToFirst();
        while(!c.isAfterLast()) {
            TripResult item = getTripResultFromCursor(c);
            tripResults.add(item);
            c.moveToNext();
        }

        c.close();
        dbAdapter.close();

        return tripResults;
    }

    public static void cleanTripHistory(Context context) {
        //Clean the trip history by deleting all trip results and weighings older than 48 hours by default.
        cleanTripHistory(context, 48);
    }

    /**
     * Deletes trip results older than the given number of hours, then weighings older than the
     * same limit, each through its own writable connection. If the second step throws, the trip
     * results deleted in the first step stay deleted.
     */
    public static void cleanTripHistory(Context context, int hours){
        TripResultsDbAdapter dbAdapter = new TripResultsDbAdapter(context);
        dbAdapter.openWritable();
        dbAdapter.deleteTripResultsOlderThan(hours);
        dbAdapter.close();

        //Clean the weighbill archive by deleting all weighings older than the given number of hours too.
        WeighingsDbAdapter weighingsDbAdapter = new WeighingsDbAdapter(context);
        weighingsDbAdapter.openWritable();
        weighingsDbAdapter.deleteWeighingsOlderThan(hours);
        weighingsDbAdapter.close();
    }

    /**
     * Returns true when the serial lookup yields at least one row. The cursor and the adapter are
     * closed on both return paths.
     */
    public static boolean doesWeighingExist(Context context, String weighingSerial, String truckPlate) {
        WeighingsDbAdapter adapter = new WeighingsDbAdapter(context);
        adapter.openReadable();
        Cursor c = adapter.fetchWeighingBySerial(weighingSerial);
        if(c.moveToFirst()) {
            c.close();
            adapter.close();
            return true;
        }
        c.close();
        adapter.close();
        return false;
    }

    /**
     * Same existence check keyed on waybill serial, date and weight together, matched as
     * fetchWeighingByWaybillSerialDatetimeAndWeight defines it.
     */
    public static boolean doesWeighingExist(Context context, String waybillSerial, GregorianCalendar date, int weight) {
        WeighingsDbAdapter adapter = new WeighingsDbAdapter(context);
        adapter.openReadable();
        Cursor c = adapter.fetchWeighingByWaybillSerialDatetimeAndWeight(waybillSerial, date, weight);
        if(c.moveToFirst()) {
            c.close();
            adapter.close();
            return true;
        }
        c.close();
        adapter.close();
        return false;
    }

    /**
     * Returns the trip result with the given id, or null when none matches. Only the first row of
     * the cursor is read.
     */
    public static TripResult getTripResultById(Context context, int resultID) {
        ArrayList<TripResult> tripResults = new ArrayList<TripResult>();

        TripResultsDbAdapter dbAdapter = new TripResultsDbAdapter(context);
        dbAdapter.openReadable();
        Cursor c = dbAdapter.fetchTripResultById(resultID);
        TripResult result = null;
        if(c.moveToFirst()) {
            result = getTripResultFromCursor(c);
            tripResults.add(result);
            c.moveToNext();
        }

        c.close();
        dbAdapter.close();

        return result;
    }

    /**
     * Maps each weighing row filed under the waybill serial by position: 0 id, 1 serial, 2 plate,
     * 3 and 4 left and right weight, 5 average, 6 weight string, 7 date, 8 type, 9 unit type, 10
     * normalized weight. It returns them sorted by Weighing's natural ordering, or an empty list
     * when there are none.
     */
    public static ArrayList<Weighing> getWeighingsForWeighbill(Context context, String waybillSerial) {
        ArrayList<Weighing> weighings = new ArrayList<Weighing>();
        WeighingsDbAdapter adapter = new WeighingsDbAdapter(context);
        adapter.openReadable();
        Cursor c = adapter.fetchWeighingsForWeighbill(waybillSerial);
        c.moveToFirst();
        while(!c.isAfterLast())
        {
            String serial;
            String plateNumber;
            int averageWeight;
            int weightLeft;
            int weightRight;
            String weightString;
            GregorianCalendar dateTime;
            int type;
            UnitTypes.UnitType unitType;
            double normalizedWeight;
            int dbId;
            dbId = c.getInt(0);
            serial = c.getString(1);
            plateNumber = c.getString(2);
            weightLeft = c.getInt(3);
            weightRight = c.getInt(4);
            averageWeight = c.getInt(5);
            weightString = c.getString(6);
            dateTime = DateTimeUtils.dateFromString(c.getString(7));
            type = c.getInt(8);
            // The unit type and the weighing type are stored as integers and mapped back through
            // UnitType.fromInt and WeighingType.fromValue.
            unitType = UnitTypes.UnitType.fromInt(c.getInt(9));
            normalizedWeight = c.getDouble(10);

            Weighing weighing = new Weighing(plateNumber, weightLeft, weightRight, averageWeight, serial, dateTime, weightString, Weighing.WeighingType.fromValue(type), unitType, normalizedWeight);
            weighing.setDbId(dbId);

            weighings.add(weighing);

            c.moveToNext();
        }
        c.close();
        adapter.close();

        Collections.sort(weighings);

        return weighings;
    }

    /**
     * Maps the cursor's current row to a TripResult without moving the cursor, so the caller
     * positions and advances it. Columns 0 to 27 are read in the fixed order below, which must
     * match the trip-results table.
     */
    public static TripResult getTripResultFromCursor(Cursor c) {
        int localId, resultId, locationTypeOrigin, locationTypeDestination, repetitive, tripCount;

        localId = c.getInt(0); //local id
        resultId = c.getInt(1); //Trip result id
        GregorianCalendar date = DateTimeUtils.dateFromString(c.getString(2)); //Date string
        String originName = c.getString(3); //Origin name
        String originAddress = c.getString(4); //Origin address
        String originPostalCode = c.getString(5); //Origin postalcode
        String originCity = c.getString(6); //Origin city
        locationTypeOrigin = c.getInt(7); //Origin location type
        String destinationName = c.getString(8); //Destination name
        String destinationAddress = c.getString(9); //Destination address
        String destinationPostalCode = c.getString(10); //Destination postalcode
        String destinationCity = c.getString(11); //Destination city
        locationTypeDestination = c.getInt(12); //Destination location type
        String licensePlate = c.getString(13); //License plate
        repetitive = c.getInt(14); //Is repetitive
        // Only 1 counts as repetitive; any other stored value reads as false.
        boolean isRepetitive = repetitive == 1;
        tripCount = c.getInt(15); //Amount of trips
        String product = c.getString(16); //Product
        String wasteCode = c.getString(17); //Waste code
        String processMethod = c.getString(18); //Process method
        String euralCode = c.getString(19); //Eural code
        String reference = c.getString(20); //Reference
        String qParam = c.getString(21); //Reference number
        String serial = c.getString(22); //Serial
        String key = c.getString(23); //Key
        String amount = c.getString(24); //Amount
        UnitTypes.UnitType unitType = UnitTypes.UnitType.fromInt(c.getInt(25)); //Unit type
        String goodsItemDesignation = c.getString(26);
        // The stored total weight is read as a double and wrapped in a BigDecimal holding that
        // double's exact value.
        BigDecimal totalWeight = new BigDecimal(c.getDouble(27));

        TripResult result = new TripResult(resultId,
                date,
                originName,
                originAddress,
                originPostalCode,
                originCity,
                locationTypeOrigin,
                destinationName,
                destinationAddress,
                destinationPostalCode,
                destinationCity,
                locationTypeDestination,
                licensePlate,
                isRepetitive,
                tripCount,
                product,
                wasteCode,
                processMethod,
                euralCode,
                reference,
                qParam,
                serial,
                key,
                amount,
                unitType,
                goodsItemDesignation,
                totalWeight);

        // Column 0, the local id, is not a constructor argument and is set here. Column 1 is the
        // result id that goes into the constructor.
        result.setLocalID(localId);

        return result;
    }
}
