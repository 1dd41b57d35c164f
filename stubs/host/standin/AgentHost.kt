// Host steps for the voice agent, for the start command: the chat model's part and the
// system's part of starting BleMediaService.
//   host chat {"key":"k"}          starts the chat model stand-in (ChatModel) accepting key k, or, when
//                                  it runs, changes the key it accepts; ${chat} is then its base URL
//   host agentService {"azureSpeechKey":"key","azureSpeechRegion":"${speech}","openaiApiKey":"k",
//                      "openaiBaseUrl":"${chat}","systemPrompt":"...","supportedLanguages":["en-US"]}
//                                  the system starts BleMediaService with these extras (created on the
//                                  first step, another start command after); prints what it logged
//   host agentLog                  what happened since the last agentLog or agentService: the agent's
//                                  log lines, the chat requests and the texts the speech service was
//                                  asked to speak
package standin

import android.content.Intent
import com.peltelin.ble_service.BleMediaService
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

object AgentHost : HostSteps {
    private var chat: ChatModel? = null
    private var service: ServiceController<BleMediaService>? = null
    private var startId = 0
    private var logsSeen = 0
    private var requestsSeen = 0
    private var speechSeen = 0

    override fun run(name: String, args: JSONObject, session: AppStart.Session): Boolean {
        when (name) {
            "chat" -> {
                val key = args.optString("key", "key")
                chat?.apiKey = key
                val model = chat ?: ChatModel(key).also { chat = it }
                session.vars["chat"] = model.baseUrl
                session.print("chat model at ${model.baseUrl}, key $key")
            }
            "agentService" -> {
                val intent = Intent(session.context, BleMediaService::class.java)
                for (key in args.keys()) when (val value = args.get(key)) {
                    is JSONArray -> intent.putStringArrayListExtra(key, ArrayList((0 until value.length()).map { value.getString(it) }))
                    else -> intent.putExtra(key, value.toString())
                }
                val from = ShadowLog.getLogs().size
                service = (service?.withIntent(intent) ?: Robolectric.buildService(BleMediaService::class.java, intent).create())
                    .startCommand(0, ++startId)
                val logs = ShadowLog.getLogs()
                logs.drop(from).filter { it.tag == "BleMediaService" || it.tag == "BleAgent" }
                    .forEach { session.print("agentService: ${it.msg}") }
                // agentLog tells what comes after this.
                logsSeen = logs.size
                if ("speech" in session.vars) speechSeen = SpeechHost.service().log.size
            }
            "agentLog" -> {
                val logs = ShadowLog.getLogs()
                logs.drop(logsSeen).filter { it.tag == "BleAgent" }.forEach { session.print("agent: ${it.msg}") }
                logsSeen = logs.size
                val requests = chat?.requests?.toList().orEmpty()
                requests.drop(requestsSeen).forEach { session.print("chat request: $it") }
                requestsSeen = requests.size
                if ("speech" in session.vars) {
                    val heard = SpeechHost.service().log.toList()
                    heard.drop(speechSeen).filter { it.startsWith("ssml ") }.forEach { session.print("speech service: $it") }
                    speechSeen = heard.size
                }
            }
            else -> return false
        }
        return true
    }
}
