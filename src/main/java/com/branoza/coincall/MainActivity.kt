package com.branoza.coincall

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The whole interface comes from CoinCallScreen.
        setContent {
            CoinCallScreen()
        }
    }
}
