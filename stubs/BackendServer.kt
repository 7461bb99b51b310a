// A stand-in for the warehouse REST back end, which is not part of this project. It serves the
// endpoints the app calls (see shared PROJECT.md) from a JSON data file on 127.0.0.1 and does
// the real work on that data: what the app posts changes later answers. Run it on its own with
// `main` (data file, optional port) or start it from a test with `BackendServer(data).start()`.
//
// Data (see backend-data.json): token; products [{pk, code, gtin, width, height, length,
// length_unit, translations:[{Language_code, name, description}]}]; load_carrier_types [as
// LoadCarrierType.fromJson reads them]; load_carriers [{id, code, stock:[{id, product (code),
// quantity, unavailable, batch_code, serial_number}]}]; shipping_units [{pk, code, type (type
// code)}]; orders [{id, number, status ("PICKLIST" while open), pick_list_id, pick_list_number,
// method, created, client (code), supplier, lines}]. A line is {id, product (code), location,
// load_carrier (code), quantity, measurement_unit, inbound_date, expiration_date, batch_code?,
// serial_number?, order? (number, when it belongs to another order)}, or a combined line
// {id, sub_lines:[lines]}. Posting fills in actual_quantity, is_scanned, new_load_carrier,
// shipping_units [{pk, quantity}] and files on the line.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.system.exitProcess

/**
 * Each request reaches handle, which records a POST in received before checking the token, so
 * rejected posts are listed too. It then matches the method and the slash-trimmed path against the
 * routes in order, where the first whole match under api/v1/ wins and its * segments become the
 * arguments. The action runs while holding the lock on data, so the four pool threads read and
 * change the JSON one at a time and every later request sees what a post changed. Exceptions
 * become a JSON detail answer: HttpError keeps its status, JSONException and
 * IllegalArgumentException give 400, and any other gives 500.
 */
class BackendServer(private val data: JSONObject, port: Int = 0) {

    private class HttpError(val status: Int, message: String) : Exception(message)

    private class Route(val method: String, pattern: String, val action: (List<String>, Map<String, String>, JSONObject) -> JSONObject) {
        val regex = Regex("api/v1/" + pattern.replace("*", "([^/]+)"))
    }

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "backend-stub").apply { isDaemon = true } }

    val url = "http://127.0.0.1:${server.address.port}"
    val token: String = data.getString("token")

    /** Every POST as "<path> <body>", in the order received. */
    val received = CopyOnWriteArrayList<String>()

    private val routes = listOf(
        Route("GET", "orders/orderpicklist") { _, _, _ -> openPickLists() },
        Route("GET", "orders/orderpicklist/lookup") { _, q, _ -> lookup(q) },
        Route("POST", "orders/picklistline/*/outbound") { a, _, b -> outbound(a[0], b) },
        Route("POST", "orders/picklistline/*/add_file") { a, _, b -> addFile(findLine(a[0])?.second, "Pick list line ${a[0]}", b) },
        Route("POST", "orders/order/*/add_file") { a, _, b -> addFile(find("orders", "id", a[0]), "Order ${a[0]}", b) },
        Route("GET", "inventory/loadcarrier") { _, q, _ ->
            results(list("load_carriers").filter { c -> q["code"]?.let { it == c.optString("code") } ?: true }
                .map {
                    JSONObject().put("url", "$url/api/v1/inventory/loadcarrier/${it.getString("id")}/")
                        .put("code", it.getString("code"))
                })
        },
        Route("GET", "inventory/loadcarrier/*") { a, _, _ ->
            loadCarrierJson(find("load_carriers", "id", a[0]) ?: notFound("Load carrier ${a[0]}"))
        },
        Route("GET", "products/product/*") { a, _, _ ->
            val p = find("products", "pk", a[0]) ?: notFound("Product ${a[0]}")
            JSONObject().put("id", p.getString("pk")).put("code", p.getString("code")).put("width", p.getDouble("width"))
                .put("height", p.getDouble("height")).put("length", p.getDouble("length")).put("length_unit", p.getString("length_unit"))
        },
        Route("GET", "inventory/loadcarriertype") { _, _, _ -> results(list("load_carrier_types").map { typeJson(it) }) },
        Route("GET", "inventory/loadcarriertype/best_fit_ordered") { _, q, _ -> bestFit(q) },
        Route("POST", "transport/shippingunit/generate") { _, _, b -> generateShippingUnit(b) },
        Route("GET", "transport/shippingunit") { _, q, _ ->
            results(list("shipping_units").filter { u -> q["load_carrier__code"]?.let { it == u.optString("code") } ?: true }
                .map { JSONObject().put("url", "$url/api/v1/transport/shippingunit/${it.getString("pk")}/") })
        },
        Route("GET", "transport/shippingunit/*") { a, _, _ ->
            shippingUnitJson(find("shipping_units", "pk", a[0]) ?: notFound("Shipping unit ${a[0]}"))
        },
    )

    init {
        server.createContext("/") { handle(it) }
        server.executor = executor
    }

    fun start(): BackendServer {
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    companion object {
        fun load(file: File, port: Int = 0) = BackendServer(JSONObject(file.readText()), port)
    }

    // ---- HTTP plumbing ----

    private fun handle(exchange: HttpExchange) {
        var status = 200
        val answer = try {
            val method = exchange.requestMethod
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            if (method == "POST") received.add("${exchange.requestURI.path} $text")
            if (exchange.requestHeaders.getFirst("Authorization") != "Token $token")
                throw HttpError(401, "Invalid token.")
            val path = exchange.requestURI.path.trim('/')
            val query = query(exchange.requestURI.rawQuery)
            val body = if (method == "POST") JSONObject(text.ifBlank { "{}" }) else JSONObject()
            val (route, args) = routes.firstNotNullOfOrNull { r ->
                if (r.method != method) null else r.regex.matchEntire(path)?.let { r to it.groupValues.drop(1) }
            } ?: throw HttpError(404, "Not found.")
            synchronized(data) { route.action(args, query, body) }
        } catch (e: HttpError) {
            status = e.status
            JSONObject().put("detail", e.message)
        } catch (e: Exception) {
            status = if (e is JSONException || e is IllegalArgumentException) 400 else 500
            JSONObject().put("detail", e.toString())
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        try {
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        } finally {
            exchange.close()
        }
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split("=", limit = 2)
            URLDecoder.decode(kv[0], Charsets.UTF_8) to URLDecoder.decode(kv.getOrElse(1) { "" }, Charsets.UTF_8)
        }

    private fun notFound(what: String): Nothing = throw HttpError(404, "$what not found.")

    // ---- JSON helpers ----

    private fun objects(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }

    private fun jsonArray(items: List<Any>) = JSONArray().apply { items.forEach { put(it) } }

    private fun results(items: List<JSONObject>) = JSONObject().put("results", jsonArray(items))

    private fun list(key: String) = objects(data.optJSONArray(key))

    private fun find(key: String, field: String, value: String) = list(key).firstOrNull { it.optString(field) == value }

    private fun product(code: String) = find("products", "code", code) ?: error("unknown product $code in the data")

    /** The Dutch translation when there is one (the app's texts are Dutch), else the first. */
    private fun translation(product: JSONObject): JSONObject {
        val all = objects(product.optJSONArray("translations"))
        return all.firstOrNull { it.optString("Language_code") == "NL" } ?: all.firstOrNull() ?: JSONObject()
    }

    // ---- orders and pick lists ----

    /** An order's plain lines: its own lines, with each combined line replaced by its sub lines. */
    private fun plainLines(order: JSONObject) = objects(order.optJSONArray("lines")).flatMap {
        if (it.has("sub_lines")) objects(it.getJSONArray("sub_lines")) else listOf(it)
    }

    private fun findLine(id: String): Pair<JSONObject, JSONObject>? =
        list("orders").firstNotNullOfOrNull { o -> plainLines(o).firstOrNull { it.optString("id") == id }?.let { o to it } }

    private fun openPickLists(): JSONObject {
        val open = list("orders").filter { it.optString("status") == "PICKLIST" }
        return results(open.map {
            JSONObject().put("id", it.getString("id")).put("number", it.getInt("number"))
                .put("client", JSONObject().put("code", it.optString("client")))
        }).put("total", open.size)
    }

    private fun lookup(q: Map<String, String>): JSONObject {
        if (q["number"] == null && q["pick_lists__pick_list_number"] == null)
            throw HttpError(400, "number or pick_lists__pick_list_number is required.")
        val order = list("orders").firstOrNull { o ->
            o.has("pick_list_id") &&
                (q["number"]?.let { it == o.optString("number") } ?: true) &&
                (q["pick_lists__pick_list_number"]?.let { it == o.optString("pick_list_number") } ?: true) &&
                (q["current_status"]?.let { it == o.optString("status") } ?: true)
        } ?: notFound("Pick list")
        val number = order.getInt("number")
        return JSONObject()
            .put("pick_list_id", order.getString("pick_list_id"))
            .put("pick_list_number", order.getInt("pick_list_number"))
            .put("id", order.getString("id"))
            .put("number", number)
            .put("current_status", order.optString("status"))
            .put("created", order.optString("created"))
            .put("client", JSONObject().put("code", order.optString("client")))
            .put("supplier", order.optString("supplier"))
            .put("pick_list_pick_method", JSONObject().put("method_type", order.optString("method", "default")))
            .put("pick_list_lines", jsonArray(objects(order.optJSONArray("lines")).map { lineJson(it, number) }))
    }

    private fun lineJson(line: JSONObject, orderNumber: Int): JSONObject {
        val subLines = objects(line.optJSONArray("sub_lines"))
        if (subLines.isNotEmpty()) {
            // A combined line shows its first sub line's product and place, with the totals.
            val subs = subLines.map { lineJson(it, orderNumber) }
            val quantity = subs.sumOf { it.getDouble("quantity") }
            return JSONObject(subs[0].toString())
                .put("id", line.getString("id"))
                .put("pick_list__order__number", orderNumber)
                .put("quantity", quantity)
                .put("actual_quantity", subs.sumOf { it.getDouble("actual_quantity") })
                .put("is_scanned", subs.all { it.getBoolean("is_scanned") })
                .put("other_loadcarrier_possible", otherCarrierPossible(subLines[0], quantity))
                .put("shipping_unit_mutations", jsonArray(subs.flatMap { objects(it.getJSONArray("shipping_unit_mutations")) }))
                .put("pick_list_lines", jsonArray(subs))
        }
        val product = product(line.getString("product"))
        val text = translation(product)
        return JSONObject()
            .put("id", line.getString("id"))
            .put("location", line.optString("location"))
            .put("product", product.getString("code"))
            .put("product__pk", product.getString("pk"))
            .put("product_name", text.optString("name"))
            .put("product_gtin", product.optString("gtin"))
            .put("product_description", text.optString("description"))
            .put("load_carrier", carrierOf(line))
            .put("measurement_unit", line.optString("measurement_unit"))
            .put("inbound_date", line.optString("inbound_date"))
            .put("expiration_date", line.optString("expiration_date"))
            .put("batch_code", line.optString("batch_code"))
            .put("serial_number", line.optString("serial_number"))
            .put("other_loadcarrier_possible", otherCarrierPossible(line, line.getDouble("quantity")))
            .put("pick_list__order__number", line.optInt("order", orderNumber))
            .put("quantity", line.getDouble("quantity"))
            .put("actual_quantity", line.optDouble("actual_quantity", 0.0))
            .put("is_scanned", line.optBoolean("is_scanned", false))
            .put("shipping_unit_mutations", jsonArray(objects(line.optJSONArray("shipping_units")).map {
                shippingUnitJson(find("shipping_units", "pk", it.getString("pk"))!!).put("quantity", it.getDouble("quantity"))
            }))
    }

    private fun carrierOf(line: JSONObject) = line.optString("new_load_carrier", line.optString("load_carrier"))

    /** Whether another carrier holds the line's product (and its batch / serial, if set) in at least that quantity. */
    private fun otherCarrierPossible(line: JSONObject, quantity: Double) = list("load_carriers").any { c ->
        c.optString("code") != carrierOf(line) && objects(c.optJSONArray("stock")).any { s ->
            s.optString("product") == line.optString("product") &&
                (line.optString("batch_code").isEmpty() || s.optString("batch_code") == line.optString("batch_code")) &&
                (line.optString("serial_number").isEmpty() || s.optString("serial_number") == line.optString("serial_number")) &&
                s.optDouble("quantity", 0.0) >= quantity
        }
    }

    private fun outbound(id: String, body: JSONObject): JSONObject {
        val (order, line) = findLine(id) ?: notFound("Pick list line $id")
        if (!body.has("scanned_quantity")) throw HttpError(400, "scanned_quantity is required.")
        val quantity = body.getDouble("scanned_quantity")
        if (quantity < 0) throw HttpError(400, "scanned_quantity may not be negative.")
        val newCarrier = body.optString("new_load_carrier", "")
        if (newCarrier.isNotEmpty() && find("load_carriers", "code", newCarrier) == null)
            throw HttpError(400, "Unknown load carrier $newCarrier.")
        val units = body.optJSONArray("shipping_units") ?: JSONArray()
        val mutations = objects(units).map {
            val pk = it.getString("load_carrier_pk")
            find("shipping_units", "pk", pk) ?: throw HttpError(400, "Unknown shipping unit $pk.")
            JSONObject().put("pk", pk).put("quantity", it.getDouble("quantity"))
        }
        line.put("actual_quantity", quantity).put("is_scanned", true).put("shipping_units", jsonArray(mutations))
        if (newCarrier.isNotEmpty()) line.put("new_load_carrier", newCarrier)
        if (plainLines(order).all { it.optBoolean("is_scanned") }) order.put("status", "DONE")
        return lineJson(line, order.getInt("number"))
    }

    private fun addFile(target: JSONObject?, what: String, body: JSONObject): JSONObject {
        if (target == null) notFound(what)
        val file = body.optString("file")
        if (file.isEmpty()) throw HttpError(400, "file is required.")
        val stored = JSONObject().put("id", UUID.randomUUID().toString()).put("type", body.optString("type")).put("file", file)
        target.put("files", (target.optJSONArray("files") ?: JSONArray()).put(stored))
        return JSONObject().put("id", stored.getString("id")).put("type", stored.getString("type"))
    }

    // ---- load carriers, types and shipping units ----

    private fun loadCarrierJson(carrier: JSONObject) = JSONObject()
        .put("id", carrier.getString("id"))
        .put("code", carrier.getString("code"))
        .put("available_stock", jsonArray(objects(carrier.optJSONArray("stock")).map { s ->
            val product = product(s.getString("product"))
            val unavailable = s.optDouble("unavailable", 0.0)
            JSONObject()
                .put("id", s.getString("id"))
                .put("code", product.getString("code"))
                .put("gtin", product.optString("gtin"))
                .put("quantity__sum", s.getDouble("quantity"))
                .put("AVAILABLE", s.getDouble("quantity") - unavailable)
                .put("UNAVAILABLE", unavailable)
                .put("batch_code", s.optString("batch_code"))
                .put("serial_number", s.optString("serial_number"))
                .put("translations", product.getJSONArray("translations"))
        }))

    private fun typeJson(t: JSONObject) = JSONObject()
        .put("id", t.getString("id"))
        .put("code", t.getString("code"))
        .put("weight", t.getDouble("weight"))
        .put("length", t.getDouble("length"))
        .put("height", t.getDouble("height"))
        .put("width", t.getDouble("width"))
        .put("length_unit", t.getString("length_unit"))
        .put("weight_unit", t.getString("weight_unit"))
        .put("translations", t.optJSONArray("translations") ?: JSONArray())

    private fun mmPer(unit: String) = when (unit.uppercase()) {
        "MM" -> 1.0
        "CM" -> 10.0
        "DM" -> 100.0
        "M" -> 1000.0
        else -> null
    }

    private fun volumeMm3(t: JSONObject): Double {
        val f = mmPer(t.getString("length_unit")) ?: error("unknown length unit in load carrier type ${t.getString("code")}")
        return t.getDouble("length") * t.getDouble("width") * t.getDouble("height") * f * f * f
    }

    /** Types that hold quantity × the product's volume, smallest first, then the too-small ones, largest first. */
    private fun bestFit(q: Map<String, String>): JSONObject {
        fun number(key: String) = q[key]?.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0 }
            ?: throw HttpError(400, "$key must be a number.")
        val f = mmPer(q["measurementunittype"].orEmpty()) ?: throw HttpError(400, "Unknown measurementunittype.")
        val needed = number("width") * number("height") * number("length") * f * f * f * number("quantity")
        val (fits, tooSmall) = list("load_carrier_types").partition { volumeMm3(it) >= needed }
        return results((fits.sortedBy { volumeMm3(it) } + tooSmall.sortedByDescending { volumeMm3(it) }).map { typeJson(it) })
    }

    private fun generateShippingUnit(body: JSONObject): JSONObject {
        val type = find("load_carrier_types", "code", body.optString("loadcarrier_type"))
            ?: throw HttpError(400, "Unknown load carrier type ${body.optString("loadcarrier_type")}.")
        val units = data.optJSONArray("shipping_units") ?: JSONArray().also { data.put("shipping_units", it) }
        val code = generateSequence(units.length() + 1) { it + 1 }.map { "SU" + it.toString().padStart(5, '0') }
            .first { find("shipping_units", "code", it) == null }
        val unit = JSONObject()
            .put("pk", UUID.randomUUID().toString())
            .put("code", code)
            .put("type", type.getString("code"))
            .put("product_code", body.optString("product_code"))
            .put("client_code", body.optString("client_code"))
        units.put(unit)
        return JSONObject().put("value", unit.getString("pk")).put("label", unit.getString("code"))
    }

    private fun shippingUnitJson(unit: JSONObject): JSONObject {
        val type = find("load_carrier_types", "code", unit.getString("type"))
            ?: error("unknown type of shipping unit ${unit.getString("code")}")
        return JSONObject()
            .put("load_carrier__pk", unit.getString("pk"))
            .put("load_carrier__code", unit.getString("code"))
            .put("load_carrier__type__code", type.getString("code"))
            .put("load_carrier__weight", type.getDouble("weight"))
            .put("load_carrier__length", type.getDouble("length"))
            .put("load_carrier__height", type.getDouble("height"))
            .put("load_carrier__width", type.getDouble("width"))
            .put("load_carrier__length_unit", type.getString("length_unit"))
            .put("load_carrier__weight_unit", type.getString("weight_unit"))
    }
}

/** Runs the stand-in until killed: `BackendServerKt <data.json> [port]`. */
fun main(args: Array<String>) {
    if (args.isEmpty()) {
        System.err.println("usage: stubs.BackendServerKt <data.json> [port]")
        exitProcess(2)
    }
    val server = BackendServer.load(File(args[0]), args.getOrNull(1)?.toInt() ?: 0).start()
    println("Warehouse back end stand-in at ${server.url}, token ${server.token}")
    Thread.currentThread().join()
}
