package stubserver

/**
 * Runs the stub backend on its own: port from -Dstub.port or STUB_PORT (default 8080); an optional
 * first argument is a seed file used instead of seed.json.
 */
fun main(args: Array<String>) {
    args.firstOrNull()?.let { System.setProperty("stub.seed", it) }
    val port = System.getProperty("stub.port")?.toIntOrNull() ?: System.getenv("STUB_PORT")?.toIntOrNull() ?: 8080
    val server = StubServer.start(port)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("Stub server listening on ${server.baseUrl}")
    Thread.currentThread().join()
}
