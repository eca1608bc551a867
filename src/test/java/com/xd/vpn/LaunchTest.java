/*
 * Checks the state right after launchToMain: the splash is gone, the main screen and
 * Connection_VPN_Manager are shown with status "disconnected", and in Choose_VpnType
 * XD_SH_RadioBtn is checked while XD_RAY_RadioBtn is shown.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.RadioGroup;

import com.outline.vpnv2ray.R;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

    @Test
    public void startsInitializesAndShowsTheMainScreenWithTheServersProtocol() throws Exception {
        launchToMain();
        assertFalse(shown(R.id.linear_splash));
        assertTrue(shown(R.id.linear_main));
        assertTrue(shown(R.id.Connection_VPN_Manager));
        assertEquals("disconnected", status());
        assertEquals(R.id.XD_SH_RadioBtn, ((RadioGroup) activity.findViewById(R.id.Choose_VpnType)).getCheckedRadioButtonId());
        assertTrue(shown(R.id.XD_RAY_RadioBtn));
    }
}
