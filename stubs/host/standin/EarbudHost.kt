// Host steps for the earbud stand-in (Earbud.kt): the earbud's own acts, and the app's connect call
// as a test makes it. The first earbud step installs the earbud next to the phone.
//   host earbud.install {"address":"C0:DE:5D:00:00:01","name":"DeepSound E1"}
//   host earbud.set {"version":"1.2.3","productId":40961,"colorId":2,"replyDelayMs":5,"inRange":true}
//                   ("toneHz":440,"toneMs":600: the tone streamed while a codec is open, and for how long)
//   host earbud.advertise            host earbud.stopAdvertising
//   host earbud.connect              BleService.connect(the earbud's address)
//   host earbud.battery {"left":90,"right":85,"case":40,"leftCharging":true,...}   0xCC 0x04 report
//   host earbud.wakeup               0xCC 0x11 report
//   host earbud.record {"start":true}   0x21 (start), {"start":false} 0x23 (stop), {"pause":true} 0x22
//   host earbud.break {"fault":"crc"}   spoils the next reply: crc, length, fail or silent
//   host earbud.drop                 the link is lost
//   host earbud.state                prints what the earbud holds and has seen
package standin

import com.peltelin.ble_service.BleService
import org.json.JSONObject

object EarbudHost : HostSteps {
    override fun run(name: String, args: JSONObject, session: AppStart.Session): Boolean {
        if (!name.startsWith("earbud.")) return false
        if (name == "earbud.install") {
            Earbud.install(session.context, args.optString("address", Earbud.DEFAULT_ADDRESS),
                args.optString("name", Earbud.DEFAULT_NAME))
            session.print("earbud: installed ${Earbud.current!!.name} ${Earbud.current!!.address}")
            return true
        }
        val earbud = Earbud.current(session.context)
        when (name.removePrefix("earbud.")) {
            "set" -> with(earbud) {
                version = args.optString("version", version)
                productId = args.optInt("productId", productId)
                colorId = args.optInt("colorId", colorId)
                replyDelayMs = args.optLong("replyDelayMs", replyDelayMs)
                toneHz = args.optDouble("toneHz", toneHz)
                toneMs = args.optLong("toneMs", toneMs)
                inRange = args.optBoolean("inRange", inRange)
                setBattery(earbud, args)
            }
            "advertise" -> earbud.advertise()
            "stopAdvertising" -> earbud.stopAdvertising()
            "connect" -> BleService.connect(earbud.address)
            "battery" -> {
                setBattery(earbud, args)
                earbud.notifyBattery()
            }
            "wakeup" -> earbud.notifyWakeup()
            "record" -> when {
                args.optBoolean("pause") -> earbud.notifyRecordPause()
                args.optBoolean("start", true) -> earbud.notifyRecordStart()
                else -> earbud.notifyRecordStop()
            }
            "break" -> earbud.breakNextReply(Earbud.Fault.valueOf(args.optString("fault", "crc").uppercase()))
            "drop" -> earbud.dropConnection()
            "state" -> {}
            else -> return false
        }
        session.print("earbud: ${state(earbud)}")
        return true
    }

    private fun setBattery(earbud: Earbud, args: JSONObject) = with(earbud) {
        leftBattery = args.optInt("left", leftBattery)
        rightBattery = args.optInt("right", rightBattery)
        caseBattery = args.optInt("case", caseBattery)
        leftCharging = args.optBoolean("leftCharging", leftCharging)
        rightCharging = args.optBoolean("rightCharging", rightCharging)
        caseCharging = args.optBoolean("caseCharging", caseCharging)
    }

    private fun state(e: Earbud) = "advertising=${e.isAdvertising} connected=${e.isConnected} " +
        "codec=%02X channel=${e.channelMode} streaming=${e.isStreaming} packets=${e.packetsSent} ".format(e.codecStatus) +
        "version=${e.version} productId=${e.productId} battery=${e.leftBattery}/${e.rightBattery}/${e.caseBattery} " +
        "commands=${e.commands.size}" + (e.commands.lastOrNull()?.let { " last=${Earbud.hex(it)}" } ?: "")
}
