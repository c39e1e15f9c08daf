/*
 * Collects VPN status values and starts or stops full-chain latency measurement to match the
 * connection state.
 */
package world.invibe.ximera.shared.viewmodel

import kotlinx.coroutines.flow.FlowCollector

internal class VpnStatusCollector(
    private val viewModel: VpnViewModel
) : FlowCollector<VpnStatus> {
    override suspend fun emit(value: VpnStatus) {
        if (value == VpnStatus.CONNECTED) {
            viewModel.startFullChainLatencyMeasurement()
            viewModel.maybePromptBatteryOptimization()
        } else {
            // Any non-CONNECTED status cancels the job, drops its reference and clears the latency
            // to null.
            viewModel.fullChainLatencyJob?.cancel()
            viewModel.fullChainLatencyJob = null
            viewModel._fullChainLatency.value = null
        }
    }
}
