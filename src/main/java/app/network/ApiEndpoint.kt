/*
 * Gives each of the four gateway hosts a constant whose baseUrl holds its scheme and host.
 */
package app.network

/** The gateway's hosts; the names are placeholders under .example. */
enum class ApiEndpoint(val baseUrl: String) {
    API_PRODUCTION("https://api.example"),
    SIMULATOR_UAT("https://uat.simulator.example"),
    API_STAGE("https://stage.api.example"),
    SIMULATOR_STAGE("https://stage.simulator.example"),
}
