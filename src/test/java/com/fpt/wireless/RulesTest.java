/*
 * Checks helpers and table classes with no screen: Julian dates, disk size text, admin-only camera
 * features and access-code rules. It extends WithPortal, so each test has a fresh database, though
 * none of these tests starts the app.
 */
package com.fpt.wireless;

import android.database.Cursor;

import com.fpt.wireless.CommonCode.Utilities;
import com.fpt.wireless.DBModels.AccessCodes;
import com.fpt.wireless.DBModels.CameraFeatures;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;

public class RulesTest extends WithPortal {

    @Test
    public void julianDatesAreYearAndDayOfYear() {
        // A Julian date is year * 1000 + day of year: 1 February is day 32, giving 2026 * 1000 +
        // 32 = 2026032; 31 December 2024, a leap year, is day 366. Text that does not parse gives
        // 0.
        assertEquals(2026032, Utilities.stringToJDate("yyyy-MM-dd HH:mm:ss", "2026-02-01 06:15:00"));
        assertEquals(2024366, Utilities.stringToJDate("yyyy-MM-dd", "2024-12-31"));
        assertEquals(0, Utilities.stringToJDate("yyyy-MM-dd", "yesterday"));
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -3);
        // Going back 3 days with the helper must match a calendar moved back 3 days and converted.
        assertEquals(Utilities.calendarToJDate(cal), Utilities.getTodayPlusDaysJDate(-3));
    }

    @Test
    public void diskSizesUseTheLargestUnit() {
        // The expected strings fit divisors of 1024 for K, 1,024,000 for MB and 1,024,000,000 for
        // GB: 1.6E10 / 1,024,000,000 = 15.625, shown as 15.63, and 7.0E8 / 1,024,000 = 683.59; a
        // size below 1024 keeps one decimal and the word bytes.
        assertEquals("15.63GB", Utilities.getDiskSize(1.6E10));
        assertEquals("683.59MB", Utilities.getDiskSize(7.0E8));
        assertEquals("2.00K", Utilities.getDiskSize(2048));
        assertEquals("512.0bytes", Utilities.getDiskSize(512));
    }

    @Test
    public void featuresNeedingAdminAreLeftOutForOtherUsers() throws Exception {
        // Two type 1 features, one of them admin-only, and one type 2 feature, all for camera 11.
        CameraFeatures.addFeatures(11, new JSONArray("[{\"description\":\"Close gate\",\"type\":1,\"sms_value\":\"*520#\",\"api_action\":7,\"require_admin\":1},"
                + "{\"description\":\"Ping camera\",\"type\":1,\"sms_value\":\"*502#\",\"api_action\":0,\"require_admin\":0},"
                + "{\"description\":\"Other kind\",\"type\":2,\"sms_value\":\"\",\"api_action\":0,\"require_admin\":0}]"));

        // For an admin both type 1 features count; without admin the admin-only one is left out,
        // and the type 2 one never counts.
        assertEquals(2, CameraFeatures.getFeatures(11, CameraFeatures.FEATURE_TYPE_SMS_COMMAND, true).getCount());
        Cursor features = CameraFeatures.getFeatures(11, CameraFeatures.FEATURE_TYPE_SMS_COMMAND, false);
        assertEquals(1, features.getCount());
        // Column 1 of the feature cursor holds the description.
        assertEquals("Ping camera", features.getString(1));
    }

    @Test
    public void accessCodesRefuseEmptyAndDuplicateCodes() {
        AccessCodes codes = new AccessCodes(RuntimeEnvironment.getApplication());
        long id = codes.insert("1001", "hunt2026", AccessCodes.STATUS_PENDING);

        // insert returns 0 for an empty account id, an empty access code, or an account and code
        // pair already stored.
        assertEquals(0, codes.insert("", "hunt2026", AccessCodes.STATUS_PENDING));
        assertEquals(0, codes.insert("1001", "", AccessCodes.STATUS_PENDING));
        assertEquals(0, codes.insert("1001", "hunt2026", AccessCodes.STATUS_PENDING));
        long other = codes.insert("2002", "view2026", AccessCodes.STATUS_PENDING);
        // update returns 0 when it would give a row another row's pair or an empty code, so only
        // the two inserted rows remain.
        assertEquals(0, codes.update(other, "1001", "hunt2026", AccessCodes.STATUS_PENDING));
        assertEquals(0, codes.update(id, "1001", "", AccessCodes.STATUS_PENDING));
        assertEquals(2, codes.count());
        // A row keeps its own codes when only its status changes
        assertEquals(1, codes.update(id, "1001", "hunt2026", AccessCodes.STATUS_VALID));
    }
}
