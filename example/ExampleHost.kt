/*
 * Shows how a host app wires the ad library together. onCreate initialises WelralorAds once, with
 * debug logging on and the pool URL read from a system property, before setContent composes
 * anything. The screen holds two slots and a button. The button sets levelComplete, which makes
 * WelralorFullScreenAd show. That ad's dismiss callback clears the flag again, so the next press
 * can show another full-screen ad.
 */
package com.welralor.ads.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welralor.ads.WelralorAdSize
import com.welralor.ads.WelralorAdSlot
import com.welralor.ads.WelralorAds
import com.welralor.ads.WelralorFullScreenAd

/** The system property that names the pool URL. */
const val POOL_URL_PROPERTY = "welralor.poolUrl"

/** What a host app does: init once, then the ad composables on its screens. */
class ExampleHostActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws when the property is unset, so whoever launches this activity must set
        // POOL_URL_PROPERTY first, as ExampleRun does before building it.
        WelralorAds.init(this, poolUrl = System.getProperty(POOL_URL_PROPERTY)!!, debug = true)
        setContent {
            MaterialTheme {
                Surface {
                    // remember keeps the flag across recompositions, but a recreated activity
                    // starts again from false.
                    var levelComplete by remember { mutableStateOf(false) }
                    Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        WelralorAdSlot("home-banner", Modifier.testTag("home-banner"))
                        // MediumRectangle gives this slot the 300 x 250 dp card layout instead of
                        // a strip.
                        WelralorAdSlot("home-card", Modifier.testTag("home-card"), WelralorAdSize.MediumRectangle)
                        Button(onClick = { levelComplete = true }) { Text("Finish the level") }
                    }
                    // The lambda is the only place the flag returns to false, so a second press
                    // works only after the previous ad was dismissed.
                    WelralorFullScreenAd("level-complete", levelComplete) { levelComplete = false }
                }
            }
        }
    }
}
