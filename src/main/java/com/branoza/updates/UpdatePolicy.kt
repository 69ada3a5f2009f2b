package com.branoza.updates

import java.net.URI
import java.net.URISyntaxException

object UpdatePolicy {
    /** 更新文件大小上限。 */
    const val MAX_SIZE: Long = 600L * 1024 * 1024
    const val CHECK_INTERVAL_MS: Long = 6L * 60 * 60 * 1000

    /** 决定是否检查一次：无检查记录、
     *  或距上次检查已达间隔、或时钟被回拨，便检查。 */
    fun shouldCheck(now: Long, last: Long): Boolean =
        last <= 0L || now < last || now - last >= CHECK_INTERVAL_MS

    fun isNewer(remote: Long, installed: Long): Boolean = remote > installed

    /**
     * 只接受与基础地址同源、且位于基础路径之下的更新地址。
     * 调试版本允许本机回环地址 http://127.0.0.1。
     */
    @Throws(URISyntaxException::class)
    fun validateUrl(base: String, value: String, debug: Boolean): String {
        val baseUri = URI(base)
        // A relative value resolves against the base; an absolute one replaces it and must pass
        // the origin check.
        val url = baseUri.resolve(value)
        val sameOrigin = url.userInfo == null && url.fragment == null &&
            url.host == baseUri.host && url.port == baseUri.port && url.scheme == baseUri.scheme
        require(sameOrigin) { "更新地址不正确" }
        val allowedScheme = url.scheme == "https" ||
            (debug && url.scheme == "http" && url.host == "127.0.0.1")
        require(allowedScheme) { "更新服务需要安全连接" }
        val normalizedPath = url.normalize().path
        val basePath = baseUri.path
        // Appending "/" stops a base "/updates/kaikou" from accepting "/updates/kaikou2/…".
        val underBase = normalizedPath.startsWith(basePath.trimEnd('/') + "/")
        // Rejects dot segments and percent escapes, so "%2e%2e" cannot step outside the base once
        // decoded.
        val noDotSegmentsOrEscapes =
            url.rawPath == url.normalize().rawPath && url.rawPath == url.path
        require(underBase && noDotSegmentsOrEscapes) { "更新地址不正确" }
        return url.toString()
    }
}
