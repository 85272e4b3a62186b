/*
 * Turns a JSON object into a DoctorAppModel, or returns null if any step throws. The uuid and the
 * two boolean flags are required. Date, the two nested summaries and product may be absent or JSON
 * null, and then they stay null. Each nested summary arrives as JSON text inside a string field
 * and is parsed a second time.
 */
package com.dalvitro.mobile_sdk.doctor_app.model

import com.dalvitro.mobile_sdk.doctor_app.DefenderMode
import java.util.Date
import org.json.JSONObject

abstract class SummaryParser
{
    companion object
    {
        @JvmStatic
        fun parse(
            json: JSONObject
        ) : DoctorAppModel?
        {
            try
            {
                // isNull is true for both a missing key and a JSON null, so either case leaves
                // date null; a string that dateFormat cannot parse throws, and the whole result
                // becomes null.
                val date: Date? = if (!json.isNull("date"))
                    DoctorAppModel.dateFormat.parse(json.getString("date"))
                else
                    null
                // getString and getBoolean throw when the key is missing or its value cannot be
                // read as that type, so control reaches the outer catch and the method returns
                // null.
                val uuid = json.getString("uuid")
                val startOnLaunchOK = json.getBoolean("startOnLaunchOK")
                val vidOK = json.getBoolean("vidOK")
                val nativeSummary = if (!json.isNull("nativeSummary"))
                    NativeSummaryParser.parse(JSONObject(json.getString("nativeSummary")))
                else
                    null
                val webViewSummary = if (!json.isNull("webViewSummary"))
                {
                    // A malformed summary string fails the whole parse; missing fields only drop this summary.
                    val webViewJson = JSONObject(json.getString("webViewSummary"))
                    try
                    {
                        val challengeShown = webViewJson.getBoolean("challengeShown")
                        val challengeDismissed = webViewJson.getBoolean("challengeDismissed")
                        val mobileDataSet = webViewJson.getBoolean("mobileDataSet")

                        WebViewSummary(challengeShown, challengeDismissed, mobileDataSet)
                    }
                    catch (ex: Exception)
                    {
                        null
                    }
                }
                else
                    null
                // Only the two exact lowercase names map to a mode; any other string, such as "Bot
                // Defender", gives a null product instead of failing the parse.
                val product = if (!json.isNull("product"))
                    when (json.getString("product"))
                    {
                        "bot defender" -> DefenderMode.BOT_DEFENDER
                        "account defender" -> DefenderMode.ACCOUNT_DEFENDER
                        else -> null
                    }
                else
                    null

                return DoctorAppModel(
                    uuid,
                    date,
                    startOnLaunchOK,
                    vidOK,
                    nativeSummary,
                    webViewSummary,
                    product
                )
            }
            catch (ex: Exception) { }

            return null
        }
    }
}
