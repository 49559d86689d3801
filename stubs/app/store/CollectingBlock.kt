// Stand-in for a DataStore transaction block (a library fragment no job reaches): called members only.
package app.store

interface CollectingBlock {
    suspend fun collect(block: suspend () -> Unit)
}
