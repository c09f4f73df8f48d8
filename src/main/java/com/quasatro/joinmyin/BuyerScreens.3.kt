package com.quasatro.joinmyin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * One step of a vertical route: a ringed icon badge on the left, title and text on the right.
 * Setting money gives the badge an orange fill and ring with an ink icon.
 */
@Composable
private fun Route(icon: ImageVector, title: String, text: String, money: Boolean = false, last: Boolean = false) {
    // IntrinsicSize.Min bounds the row to its tallest child, so the connector's weight(1f)
    // stretches to the text column's height rather than being unbounded.
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                modifier = Modifier.size(46.dp).background(if (money) C.orange else C.sheet, CircleShape).border(3.dp, if (money) C.orange else C.teal, CircleShape),
                contentAlignment = Alignment.Center
            ) { Icon(icon, null, tint = if (money) C.ink else C.tealDeep, modifier = Modifier.size(21.dp)) }
            // Connector line down to the next step, omitted after the last one
            if (!last) Box(modifier = Modifier.width(2.dp).weight(1f).background(C.ruleStrong))
        }
        Spacer(Modifier.width(14.dp))
        // This bottom padding counts toward the row height, so the connector also spans the gap
        // below each step.
        Column(modifier = Modifier.padding(bottom = 18.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, style = T.h3)
            Text(text, style = T.small)
        }
    }
}
