// Stand-in for a RecyclerView helper (a library fragment no job reaches): called members only.
package app.layout;

public interface ListState {
    int getItemCount();
}
