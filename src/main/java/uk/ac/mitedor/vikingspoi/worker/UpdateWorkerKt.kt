@file:JvmName("UpdateWorkerKt")

package uk.ac.mitedor.vikingspoi.worker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

// Runs f for every element in its own coroutine and blocks until all have finished
fun <A> Collection<A>.forEachParallel(f: suspend (A) -> Unit) = runBlocking {
    // The coroutines run in GlobalScope on the IO threads, not in the runBlocking scope, so a caller
    // blocking a Default thread can't starve them. Awaiting each one is what makes the call wait
    // and rethrows the first exception to the caller.
    map { GlobalScope.async(Dispatchers.IO) { f(it) } }.forEach { it.await() }
}
