/*
 * Smooths sensor-style readings with an exponential moving average, nudging each stored value a
 * fifth of the way toward the new input.
 */
package trid.bilal.helper

class LowPassFilter {
    companion object {
        val ALPHA = 0.2f

        fun filter(input: FloatArray, prev: FloatArray): FloatArray {
            for (i in input.indices) {
                // Mutates prev in place and returns the same array; prev must be at least as long
                // as input. For example, prev 0 and input 10 gives 2.
                prev[i] = prev[i] + ALPHA * (input[i] - prev[i])
            }
            return prev
        }
    }
}
