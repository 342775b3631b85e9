/*
 * List of followed streamers with their live status. A full reload rebuilds the rows from
 * Follow.getList(), marks each one "Checking" and starts one background resolve per row. Each
 * result sets the row to Online, Offline or Failed; non-null results also re-sort online rows to
 * the top and upsert the result through Follow.upset. A partial reload only appends follows whose
 * authorId is not already shown and keeps the statuses already displayed. onResume runs a full
 * reload only while the list is empty, and refresh always forces one.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson2.JSONObject;
import com.jalriro.juicer.view.JListView;
import com.jalriro.tikcap.R;
import com.jalriro.tikcap.dto.LiveMetaDto;
import com.jalriro.tikcap.entity.Follow;

import binding.ViewBinder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import live.LiveResolver;

import org.apache.commons.lang3.StringUtils;

import util.TaskRunner;

public class FollowFragment extends Fragment {

    public static FollowFragment newInstance() {
        FollowFragment fragment = new FollowFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    private ViewBinder layout;
    private JListView listView;

    /**
     * Package-level access to the private list, used by FollowItemListener.
     */
    static JListView getListView(FollowFragment fragment) {
        return fragment.listView;
    }

    // Online entries sort before all others
    private static int compareByOnlineStatus(JListView.Item a, JListView.Item b) {
        String aStatus = a.data.getString("status");
        String bStatus = b.data.getString("status");
        if (StringUtils.equalsIgnoreCase("online", aStatus) && StringUtils.equalsIgnoreCase("online", bStatus)) {
            return 0;
        } else if (StringUtils.equalsIgnoreCase("online", aStatus) && !StringUtils.equalsIgnoreCase("online", bStatus)) {
            return -1;
        } else if (!StringUtils.equalsIgnoreCase("online", aStatus) && StringUtils.equalsIgnoreCase("online", bStatus)) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Sorts the list returned by the adapter's getItems in place, then notifies the adapter so the
     * rows redraw in the new order.
     */
    private synchronized void sortList() {
        this.listView.getAdapter().getItems().sort(FollowFragment::compareByOnlineStatus);
        listView.getAdapter().notifyDataSetChanged();
    }

    public void reload(boolean order, boolean flushStatus) {
        if (order) {
            listView.getAdapter().clear(false);
            List<Follow> follows = Follow.getList();
            for (Follow x : follows) {
                JSONObject vmObject = x.toVmObject();
                // Placeholder state shown until this row's resolve returns.
                vmObject.put("isOnline", false);
                vmObject.put("status", "Checking");
                listView.addItem(vmObject, R.layout.main_follow_item, false);
            }
            listView.getAdapter().notifyDataSetChanged();
            // With no follows there is nothing to resolve, so no tasks are started.
            if (listView.getAdapter().isEmpty()) {
                return;
            }

            // Each task captures its own row c. The result therefore lands on the right row even
            // after an earlier result has re-sorted the list.
            for (JListView.Item c : listView.getAdapter().getItems()) {
                TaskRunner.execute(getActivity(), new TaskRunner.TaskOptions(), new TaskRunner.Task() {
                    @Override
                    public Object doInBackground(TaskRunner.TaskContext context) {
                        return LiveResolver.resolveLive(getActivity(), c.data.getString("type"), c.data.getString("liveUrl"), 3);
                    }

                    @Override
                    public void onPostExecute(Object value) {
                        LiveMetaDto result = (LiveMetaDto) value;
                        // A null result marks the row Failed and only redraws it, with no re-sort
                        // and no upsert.
                        if (result == null) {
                            c.data.put("status", "Failed");
                            c.data.put("isOnline", false);
                            FollowFragment.this.listView.getAdapter().notifyDataSetChanged();
                            return;
                        }
                        c.data.put("status", (result.online ? "Online" : "Offline"));
                        c.data.put("isOnline", result.online);
                        // Re-sorting after every result moves online rows up as soon as each
                        // answer arrives.
                        FollowFragment.this.sortList();
                        Follow.upset(result);
                    }
                });
            }
        } else {
            // Maps authorId to row data so that follows already shown are skipped. New rows come
            // straight from toVmObject, with no "Checking" status and no resolve.
            Map<String, JSONObject> ids = new HashMap<>();
            for (JListView.Item c : listView.getAdapter().getItems()) {
                ids.put(c.data.getString("authorId"), c.data);
            }
            for (Follow x : Follow.getList()) {
                if (!ids.containsKey(x.authorId)) {
                    JSONObject vo = x.toVmObject();
                    listView.addItem(vo, R.layout.main_follow_item, false);
                }
            }
            listView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.layout = new ViewBinder(inflater.getContext(), R.layout.main_follow);
        this.layout.bind(this);

        listView = layout.findView(R.id.list, JListView.class);
        listView.setEmptyView(layout.findView(R.id.emptyView));
        listView.setOnListClickListener(new FollowItemListener(this));
        return layout.getRootView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.listView != null) {
            // An empty list, meaning the first show or no follows, gets a full reload. Otherwise
            // only new follows are appended, so the statuses already resolved survive the resume.
            this.reload(this.listView.getAdapter().isEmpty(), false);
        }
    }

    /**
     * Forces a full reload, which resets and re-resolves every row.
     */
    public void refresh(View v) {
        reload(true, true);
    }
}
