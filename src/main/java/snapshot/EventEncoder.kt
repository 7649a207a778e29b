/*
 * Turns each replay event into a compressed, JSON-quoted string. Gson serializes the event, a "v"
 * field set to "v1" is added, and the UTF-8 bytes are deflated. Output order matches input order.
 */
package snapshot

import com.google.gson.Gson
import dom.replay.Holder
import org.json.JSONObject
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.util.zip.Deflater

internal class EventEncoder {

    private val gson = Gson()

    fun encodeEvents(events: List<Holder>): ArrayList<String> {
        val returnArray = ArrayList<String>(events.size)
        for (event in events) {
            val eventJSON = gson.toJson(event)
            val builder = JSONObject(eventJSON)
            builder.put("v", "v1")
            val jsonString = builder.toString()
            val charset = Charset.forName("UTF-8")
            val input = jsonString.toByteArray(charset)
            val buffer = ByteArray(4 * input.size)

            val compressor = Deflater()
            compressor.setInput(input)
            compressor.finish()
            // The buffer is four times the input length, and deflate reports how many bytes it
            // wrote into it, so only that prefix is kept.
            val packedSize = compressor.deflate(buffer)
            compressor.end()
            val output = buffer.copyOfRange(0, packedSize)

            // ISO-8859-1 maps each byte to one char, so the compressed bytes survive as a string.
            // Gson then quotes and escapes that string as a JSON literal.
            val encodedOutput = String(output, StandardCharsets.ISO_8859_1)
            val json = gson.toJson(encodedOutput)
            returnArray.add(json)
        }

        return returnArray
    }


}
