package app.dialogs;

import app.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import app.model.Category;
import app.storage.CategoryStore;

public class NodePickerFragment extends DialogFragment {
    /**
     * Id of the level whose children are listed. 0 is the top level, and it is also where a tap on
     * Back ends when the store finds no parent.
     */
    private int parentId = 0;
    /**
     * Id reported by the select button. It is set by each descent or Back tap and is 0 until the
     * first such tap, even when newInstance was given another pid.
     */
    private int backId = 0;
    private EditText searchField;
    private Toolbar toolbar;
    private NodeAdapter adapter;
    private CategoryStore nodeStore;
    private Context context;
    /**
     * Set after creation through setListener. While it is null, reports are skipped but the dialog
     * still closes.
     */
    private NodeSelectListener listener;
    /**
     * Category objects shown by NodeAdapter, rebuilt in place by reloadNodes and filter.
     */
    private ArrayList nodes = new ArrayList();

    public static NodePickerFragment newInstance(int pid) {
        Bundle args = new Bundle();
        args.putInt("pid", pid);
        NodePickerFragment fragment = new NodePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(NodeSelectListener listener) {
        this.listener = listener;
    }

    /**
     * The adapter is created here, before onCreateView, so reloadNodes can notify it. The starting
     * level comes from the pid argument and defaults to 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getContext();
        this.nodeStore = CategoryStore.getInstance(this.context);
        this.adapter = new NodeAdapter(this.context, R.layout.item_node);

        Bundle args = getArguments();
        if (args != null) {
            this.parentId = args.getInt("pid", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.fragment_nodes, container, false);
        this.toolbar = (Toolbar) dialogView.findViewById(R.id.toolbar);
        this.toolbar.setTitle(getString(R.string.select_category));
        getDialog().requestWindowFeature(1);
        getDialog().getWindow().setSoftInputMode(16);

        this.searchField = (EditText) dialogView.findViewById(R.id.search);
        ListView listView = (ListView) dialogView.findViewById(R.id.nodes);
        ImageButton addBtn = (ImageButton) dialogView.findViewById(R.id.add_article);
        Button selectBtn = (Button) dialogView.findViewById(R.id.btn_oke);
        Button cancelBtn = (Button) dialogView.findViewById(R.id.btn_cancel);

        // Reports code 1 with backId, the level last moved into, even while the list shows search
        // results.
        selectBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (NodePickerFragment.this.listener != null) {
                    NodePickerFragment.this.listener.onNodeSelected(1, backId);
                }
                NodePickerFragment.this.dismiss();
            }
        });

        // Cancel reports the pair 0 and -1, unlike the code 1 used by the other two reports.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (NodePickerFragment.this.listener != null) {
                    NodePickerFragment.this.listener.onNodeSelected(0, -1);
                }
                NodePickerFragment.this.dismiss();
            }
        });

        listView.setAdapter(this.adapter);

        // Each text change refilters the list, and clearing the field restores the current level
        // through filter.
        this.searchField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                filter(charSequence.toString());
            }

            public void afterTextChanged(Editable editable) {
            }
        });

        addBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showAddDialog();
            }
        });

        reloadNodes();
        return dialogView;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(-1, -2);
            }
        }
    }

    /**
     * Also puts the store's path for parentId into the toolbar subtitle, so it can only run once
     * onCreateView has set toolbar.
     */
    private void reloadNodes() {
        String path = this.nodeStore.getPath(this.parentId);
        this.toolbar.setSubtitle(path);
        this.nodes.clear();

        // below the top level, a "Back" entry leads to the parent level
        if (this.parentId > 0) {
            this.nodes.add(new Category("Back", 0, -1));
        }

        this.nodes.addAll(this.nodeStore.getChildren(this.parentId));
        this.adapter.notifyDataSetChanged();
    }

    /**
     * A non-empty query lists every match from searchByName, regardless of the current level and
     * without a Back row. An empty query falls back to reloadNodes.
     */
    private void filter(String query) {
        if (!query.isEmpty()) {
            this.nodes.clear();
            this.nodes.addAll(this.nodeStore.searchByName(query));
            this.adapter.notifyDataSetChanged();
        } else {
            reloadNodes();
        }
    }

    /**
     * Builds the add dialog by hand: a single-line input limited to 20 characters, inside a
     * vertical layout that also anchors the error snackbar.
     */
    private void showAddDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        final EditText input = new EditText(this.context);

        LinearLayout container = new LinearLayout(this.context);
        container.setOrientation(1);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.setMargins(0, 50, 0, 50);
        input.setLayoutParams(params);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        input.setMaxLines(1);
        input.setInputType(1);
        input.setHint(getString(R.string.name));
        container.addView(input);

        builder.setTitle(getString(R.string.new_category));
        builder.setView(container);

        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton("Request", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String name = input.getText().toString().trim();
                if (!name.isEmpty()) {
                    // The new id is one above the store's current maximum, and the node becomes a
                    // child of the level being shown. Example: with a maximum id of 41 while
                    // viewing level 7, the stored node gets id 42 and parent 7. When the maximum
                    // is not positive, nothing is saved.
                    int nextId = nodeStore.getMaxId();
                    if (nextId > 0) {
                        int id = nextId + 1;
                        ArrayList newNodes = new ArrayList();
                        Category category = new Category(name, id, parentId);
                        newNodes.add(category);
                        nodeStore.saveAll(newNodes);
                        reloadNodes();
                        dialog.dismiss();
                        return;
                    }
                }
                // Reached when the trimmed name is empty or when getMaxId returned no positive
                // value.
                Snackbar.make(container, getString(R.string.empty_name), 0).show();
            }
        });

        builder.show();
    }

    /**
     * Reads its rows from the fragment's nodes list, and each row tap updates the fragment's
     * navigation fields.
     */
    private class NodeAdapter extends ArrayAdapter {
        private int layoutResId;
        private Context context;

        NodeAdapter(Context context, int layoutResId) {
            super(context, layoutResId);
            this.layoutResId = layoutResId;
            this.context = context;
        }

        public int getCount() {
            return NodePickerFragment.this.nodes.size();
        }

        /**
         * Inflates a fresh row on each call, so no icon, visibility or listener carries over from
         * another row.
         */
        public View getView(int i, View convertView, ViewGroup parent) {
            final View view = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(this.layoutResId, parent, false);
            final TextView nameText = (TextView) view.findViewById(R.id.name);
            ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
            View row = view.findViewById(R.id.row);

            final Category category = (Category) NodePickerFragment.this.nodes.get(i);
            if (category != null) {
                final String name = category.getName();
                final int id = category.getId();
                final boolean isLeaf = NodePickerFragment.this.nodeStore.isLeaf(id);

                nameText.setText(name);

                // The Back row shows the back icon and no arrow. Other rows end up with no icon,
                // since setCompoundDrawables clears the one just set. They show the arrow only for
                // nodes that isLeaf reports are not leaves.
                if ("Back".equals(name)) {
                    nameText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this.context, R.drawable.ic_back), null, null, null);
                    arrow.setVisibility(View.GONE);
                } else {
                    nameText.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this.context, R.drawable.ic_back), null, null, null);
                    nameText.setCompoundDrawables(null, null, null, null);

                    if (!isLeaf) {
                        arrow.setVisibility(View.VISIBLE);
                    } else {
                        arrow.setVisibility(View.GONE);
                    }
                }
            }

            // Clearing the search first makes filter run with an empty query. That reloads the
            // current level before the navigation below changes it.
            row.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (category != null) {
                        searchField.setText("");
                        int id = category.getId();
                        String name = category.getName();
                        boolean isLeaf = nodeStore.isLeaf(id);

                        if ("Back".equals(name)) {
                            // Stepping back goes to the parent of parentId, or to the top level (0)
                            // when there is none. The list then shows that level.
                            Category parentCategory = nodeStore.getParentCategory(parentId);
                            if (parentCategory != null) {
                                backId = parentCategory.getId();
                            } else {
                                backId = 0;
                            }

                            parentId = backId;
                        } else {
                            if (isLeaf) {
                                if (listener != null) {
                                    listener.onNodeSelected(1, id);
                                }
                                dismiss();
                                return;
                            }

                            // Descending sets both fields to the tapped id, so the select button
                            // now reports this node. Example: from the top level, tapping non-leaf
                            // node 5 leaves parentId and backId at 5 and lists Back plus the
                            // children of 5.
                            parentId = id;
                            backId = parentId;
                        }

                        // Shows the new level after either a Back tap or a descent; leaf taps have
                        // already returned above.
                        reloadNodes();
                    }
                }
            });

            return view;
        }
    }

    /**
     * The first argument is 1 for a choice and 0 for cancel. The second is the chosen id, or -1 on
     * cancel.
     */
    public interface NodeSelectListener {
        void onNodeSelected(int i, int i2);
    }
}
