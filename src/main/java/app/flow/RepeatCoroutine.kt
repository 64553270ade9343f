package app.flow

/*
 * Ленивая последовательность, которая выдаёт все элементы flowBlock
 * подряд столько раз, сколько указано в times.
 */
fun <T> repeatCoroutine(times: Int, flowBlock: Iterable<T>): Sequence<T> = sequence {
    // times of zero or less yields nothing; each pass iterates flowBlock anew.
    repeat(times) { yieldAll(flowBlock) }
}
