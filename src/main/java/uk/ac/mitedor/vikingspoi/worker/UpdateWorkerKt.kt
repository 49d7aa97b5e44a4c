@file:JvmName("UpdateWorkerKt")

package uk.ac.mitedor.vikingspoi.worker

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

// Runs f for every element in its own coroutine and blocks until all have finished
fun <A> Collection<A>.forEachParallel(f: suspend (A) -> Unit) = runBlocking {
    // The coroutines run in GlobalScope, not in the runBlocking scope. Joining each one is what
    // makes the call wait.
    map { GlobalScope.launch { f(it) } }.forEach { it.join() }
}
