package app.network

/** A gateway answer: response is its body, null when there is none. */
class ApiResponse(val isSuccess: Boolean, val responseCode: Int, val response: String?)
