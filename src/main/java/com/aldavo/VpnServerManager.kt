/*
 * Holds a process-wide, in-memory catalogue of VPN servers and the current choice among them.
 * getInstance creates the single instance lazily, and its constructor fills the list with twelve
 * fixed entries and selects the first. Callers read the list or its formatted titles and write the
 * choice back through setSelectedServer. Nothing here adds or removes servers after construction.
 */
package com.aldavo

/**
 * VPN Server Manager
 * Manages server configurations with flag icons and provides server data to UI
 */
class VpnServerManager private constructor() {
    
    companion object {
        @Volatile
        private var instance: VpnServerManager? = null
        
        fun getInstance(): VpnServerManager {
            // The volatile read skips the lock once the instance exists, and the second check
            // inside synchronized stops two threads that both saw null from each building a
            // manager.
            return instance ?: synchronized(this) {
                instance ?: VpnServerManager().also { instance = it }
            }
        }
    }
    
    private val serverList = mutableListOf<VpnServer>()
    private var selectedServer: VpnServer? = null
    
    init {
        initDefaultServers()
        // Index 0 relies on initDefaultServers having run first; swapping these lines would throw
        // IndexOutOfBoundsException on the empty list.
        selectedServer = serverList[0] // Auto by default
    }
    
    private fun initDefaultServers() {
        serverList.apply {
            add(VpnServer("auto", "Auto (Fastest Server)", "GLOBAL", "⚡", "203.0.113.1", 12, false, VpnServer.ServerStatus.ONLINE))
            add(VpnServer("bd", "Bangladesh (Dhaka)", "BD", "🇧🇩", "203.0.113.2", 10, false, VpnServer.ServerStatus.ONLINE))
            add(VpnServer("in", "India (Mumbai)", "IN", "🇮🇳", "203.0.113.3", 18, false, VpnServer.ServerStatus.ONLINE))
            add(VpnServer("us", "United States (New York)", "US", "🇺🇸", "203.0.113.4", 28, false, VpnServer.ServerStatus.ONLINE))
            add(VpnServer("sg", "Singapore", "SG", "🇸🇬", "203.0.113.5", 20, false, VpnServer.ServerStatus.ONLINE))
            add(VpnServer("de", "Germany (Frankfurt)", "DE", "🇩🇪", "203.0.113.6", 30, false, VpnServer.ServerStatus.ONLINE))
            add(VpnServer("uk", "United Kingdom (London)", "GB", "🇬🇧", "203.0.113.7", 35, false, VpnServer.ServerStatus.ONLINE))
            add(VpnServer("jp", "Japan (Tokyo)", "JP", "🇯🇵", "203.0.113.8", 42, false, VpnServer.ServerStatus.ONLINE))
            add(VpnServer("ca", "Canada (Toronto)", "CA", "🇨🇦", "203.0.113.9", 38, false, VpnServer.ServerStatus.ONLINE))
            add(VpnServer("fr", "France (Paris)", "FR", "🇫🇷", "203.0.113.10", 40, true, VpnServer.ServerStatus.ONLINE)) // Premium
            add(VpnServer("nl", "Netherlands (Amsterdam)", "NL", "🇳🇱", "203.0.113.11", 32, true, VpnServer.ServerStatus.ONLINE)) // Premium
            add(VpnServer("au", "Australia (Sydney)", "AU", "🇦🇺", "203.0.113.12", 55, true, VpnServer.ServerStatus.ONLINE)) // Premium
        }
    }
    
    fun getServerList(): List<VpnServer> = serverList
    
    fun getSelectedServer(): VpnServer? = selectedServer
    
    /**
     * A null argument is ignored, so once set, the selection can change but never return to null.
     */
    fun setSelectedServer(server: VpnServer?) {
        if (server != null) {
            selectedServer = server
        }
    }
    
    /**
     * Titles keep list order, so a position in this array is the same position in getServerList.
     */
    fun getServerTitlesArray(): Array<String> {
        return serverList.map { it.formattedTitle }.toTypedArray()
    }
}
