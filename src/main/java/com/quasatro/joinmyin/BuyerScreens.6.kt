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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun Timeline(r: Request) {
    // Match stations by status key. The action_required state is shown on the "accepted" station.
    val keys = r.stations.map { it.key }
    // indexOf gives -1 for a status with no station (such as "cancelled"), and then no station is
    // done or current.
    var curIdx = keys.indexOf(r.status)
    if (r.status == "action_required") curIdx = keys.indexOf("accepted")
    Column(verticalArrangement=Arrangement.Top, horizontalAlignment=Alignment.Start) {
        r.stations.forEachIndexed { i, s ->
            val done = r.status != "cancelled" && (i < curIdx || (i == curIdx && r.status=="completed"))
            val current = r.status != "cancelled" && i == curIdx && r.status != "completed"
            Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement=Arrangement.Start, verticalAlignment=Alignment.Top) {
                Column(horizontalAlignment=Alignment.CenterHorizontally, modifier=Modifier) {
                    Box(Modifier.size(22.dp).background(
                        if (done) C.teal else if (current) C.orange else C.sheet, androidx.compose.foundation.shape.CircleShape
                    ).border(2.5.dp, if (done) C.teal else if (current) C.orange else C.ruleStrong, androidx.compose.foundation.shape.CircleShape))

                    // The row's IntrinsicSize.Min height lets weight(1f) stretch this connector to
                    // the label's height, reaching the next dot. The last station draws none, and
                    // a connector is teal only below a done station.
                    if (i < r.stations.lastIndex) Box(Modifier.width(2.dp).weight(1f).background(if (done) C.teal else C.ruleStrong))
                }
                Spacer(Modifier.width(12.dp))
                Text(
                    s.label,
                    modifier=Modifier.padding(bottom=14.dp),
                    style=T.body.copy(
                        color=if (done||current) C.ink else C.muted,
                        fontWeight=if (current) FontWeight.Bold else FontWeight.Normal
                    )
                )
            }
        }
    }
}
