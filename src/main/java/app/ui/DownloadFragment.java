/*
 * Download screen: an optional ad card above a two-tab pager whose pages list active tasks and
 * finished tasks. The host's overflow menu asks for confirmation, then forwards the choice through
 * ConfirmCallback to whichever page is current, and that page cancels every task it lists. The
 * finished page rebuilds its grid from Plan.getFinishTaskList() whenever it is resumed. The tasks
 * page starts a monitor when its view is created and stops it when the view is destroyed. The ad
 * card is filled from the "custom" object of the "ad" config section and is hidden for premium
 * users.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.tabs.TabLayout;
import com.jalriro.download.component.TaskListView;
import com.jalriro.download.core.Plan;
import com.jalriro.juicer.view.JGridView;
import com.jalriro.juicer.view.JListView;
import com.jalriro.juicer.view.JViewPager;
import com.jalriro.player.VideoPlayerActivity;
import com.jalriro.player.dto.VideoPlayListItem;
import com.jalriro.tikcap.R;

import app.PremiumHelper;
import app.download.manager.DownloadController;
import binding.ViewBinder;
import core.GlobalConfig;
import util.AppInfo;
import util.DialogUtils;
import util.ExternalIntents;

import java.util.LinkedList;
import java.util.List;

public final class DownloadFragment extends Fragment {

    /**
     * Sets an empty arguments bundle so getArguments() returns a bundle rather than null.
     */
    public static Fragment newInstance() {
        Fragment fragment = new DownloadFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Root of the ad card, assigned in onCreateView; refreshAdCard dereferences it, so it can only
     * run after the view exists.
     */
    private View adView;
    private TabLayout tabLayout;
    private JViewPager viewPager;

    /**
     * Premium users get the card hidden and nothing loaded. Otherwise the icon, title, subtitle
     * and click URL come from the config. Any exception is printed and leaves the card at its
     * previous visibility; examples are a missing section, a missing "custom" object or a null
     * context. The card is shown only once every field is set.
     */
    private void refreshAdCard() {
        if (PremiumHelper.isPremium()) {
            adView.setVisibility(View.GONE);
            return;
        }
        try {
            JSONObject adConfig = GlobalConfig.getConfigSection(getContext(), "ad");
            JSONObject custom = adConfig.getJSONObject("custom");
            ImageView adViewIcon = adView.findViewById(R.id.adViewIcon);
            TextView adViewTitle = adView.findViewById(R.id.adViewTitle);
            TextView adViewSubtitle = adView.findViewById(R.id.adViewSubtitle);
            // Loads through the application context, so the request is not tied to this fragment's
            // lifecycle, and uses a 200 ms cross-fade.
            Glide.with(getContext().getApplicationContext()).load(custom.getString("icon")).transition(DrawableTransitionOptions.withCrossFade(200)).into(adViewIcon);
            adViewTitle.setText(custom.getString("title"));
            adViewSubtitle.setText(custom.getString("subtitle"));
            // The listener is replaced on each refresh, so a click always opens the URL from the
            // most recently read config.
            adView.findViewById(R.id.adCard).setOnClickListener(view -> {
                openAdUrl(custom, view);
            });
            adView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openAdUrl(JSONObject custom, View view) {
        ExternalIntents.openUrl(getContext(), custom.getString("url"));
    }

    /**
     * Offers two delete-all choices anchored at v. Each choice passes through its own confirmation
     * dialog before it reaches the current page.
     */
    public void more(View v) {
        DialogUtils.PopupMenu popupMenu = DialogUtils.popupMenu(getActivity(), v);
        popupMenu.addItem(getString(R.string.DeleteAll), () -> confirmDeleteAll());
        popupMenu.addItem(getString(R.string.DeleteAllWithFiles), () -> confirmDeleteAllWithFiles());
        popupMenu.show();
    }

    private void confirmDeleteAllWithFiles() {
        DialogUtils.confirm(getActivity(), "Delete all tasks with files?", this::onDeleteWithFilesConfirmed);
    }

    /**
     * Acts only on a positive answer. It casts the current pager item to ConfirmCallback, which
     * both pages implement, and passes true as withFiles.
     */
    private void onDeleteWithFilesConfirmed(Boolean result) {
        if (result) {
            ConfirmCallback item = (ConfirmCallback) this.viewPager.getAdapter().getItem(this.viewPager.getCurrentItem());
            item.onConfirm(true);
        }
    }

    private void confirmDeleteAll() {
        DialogUtils.confirm(getActivity(), "Delete all tasks?", this::onDeleteConfirmed);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewBinder layout = new ViewBinder(inflater.getContext(), R.layout.main_download);
        layout.bind(this);

        this.adView = layout.findView(R.id.adview);
        tabLayout = layout.findView(R.id.tabLayout, TabLayout.class);
        viewPager = layout.findView(R.id.viewpager, JViewPager.class);
        // With only two pages, a limit of 2 keeps the page that is not shown alive, including the
        // tasks page's running monitor.
        viewPager.setOffscreenPageLimit(2);

        // Both pages share the same factory body. The position, not the page object, chooses the
        // fragment: 0 gives TasksFragment, 1 gives FinishedFragment, and any other position gives
        // null.
        for (JViewPager.Page page : new JViewPager.Page[]{new JViewPager.Page("Tasks") {
            @Override
            public Fragment createFragment(int position, String title) {
                Fragment fragment = null;
                if (position == 0) {
                    fragment = TasksFragment.newInstance();
                } else if (position == 1) {
                    fragment = FinishedFragment.newInstance();
                }
                return fragment;
            }
        }, new JViewPager.Page("Finish") {
            @Override
            public Fragment createFragment(int position, String title) {
                Fragment fragment = null;
                if (position == 0) {
                    fragment = TasksFragment.newInstance();
                } else if (position == 1) {
                    fragment = FinishedFragment.newInstance();
                }
                return fragment;
            }
        }}) {
            // Both pages are added with false, and the adapter is notified once afterwards, on the
            // next statement.
            viewPager.addPage(page, false);
        }
        viewPager.getAdapter().notifyDataSetChanged();

        // Bound after the pages are added, so the tabs are built from both pages.
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Calls the selected fragment's onResume directly so that switching tabs refreshes
                // it. For the finished page this reloads the grid when its view exists.
                // TasksFragment does not override onResume, so only the base method runs.
                viewPager.getAdapter().getItem(position).onResume();
            }
        });
        // Fills the ad card once at creation; onResume refreshes it again each time the screen
        // comes back.
        this.refreshAdCard();
        return layout.getRootView();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.refreshAdCard();
        // Item 1 is the finished page. Forcing its onResume reloads the grid from Plan on every
        // resume of this screen, even while the tasks tab is showing.
        viewPager.getAdapter().getItem(1).onResume();
    }

    /**
     * Same path as onDeleteWithFilesConfirmed, but passes false so the current page cancels its
     * tasks without the files flag.
     */
    private void onDeleteConfirmed(Boolean result) {
        if (result) {
            ConfirmCallback item = (ConfirmCallback) this.viewPager.getAdapter().getItem(this.viewPager.getCurrentItem());
            item.onConfirm(false);
        }
    }

    /**
     * Implemented by the pages that can delete all of their tasks.
     */
    public interface ConfirmCallback {
        /**
         * withFiles is true for "delete all with files" and false for plain "delete all".
         */
        void onConfirm(boolean withFiles);
    }

    /**
     * Grid of finished tasks, rebuilt from Plan on every resume. A tap plays the whole grid
     * starting at the tapped item, and a long press offers deletion of that one task.
     */
    public static class FinishedFragment extends Fragment implements ConfirmCallback {

        public static Fragment newInstance() {
            Fragment fragment = new FinishedFragment();
            fragment.setArguments(new Bundle());
            return fragment;
        }

        /**
         * Null until onCreateView; onResume checks for null because the host can call it before
         * this page's view exists.
         */
        private JGridView gridView;

        /**
         * Cancels every task currently listed, then rebuilds the grid. On an empty grid this
         * only reloads.
         */
        public void onConfirm(boolean withFiles) {
            List<JGridView.Item> items = this.gridView.getAdapter().getItems();
            for (JGridView.Item c : items) {
                DownloadController.cancelTask(getActivity(), c.data.getLongValue("id"), withFiles);
            }
            reload();
        }

        /**
         * Clears the grid with false, then adds the finish list with true. Serialising the list
         * and parsing it back turns each task into a JSONObject. That is the form the item data
         * takes, and it is where onConfirm and the click handlers read "id" and "targetUri".
         */
        public void reload() {
            this.gridView.getAdapter().clear(false);
            this.gridView.addAll(JSON.parseArray(JSON.toJSONString(Plan.getFinishTaskList())), R.layout.main_download_finish_item, true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewBinder layout = new ViewBinder(inflater.getContext(), R.layout.main_download_finish);
            layout.bind(this);

            this.gridView = layout.findView(R.id.grid, JGridView.class);
            // The empty view is what the user sees when the finish list has no entries.
            gridView.setEmptyView(layout.findView(R.id.emptyView));

            gridView.setOnGridClickListener(new JGridView.OnGridClickListener() {

                // Cancels only the pressed task, passing false for files, then reloads so the grid
                // matches Plan again.
                private void deleteConfirmed(JSONObject data, Boolean result) {
                    if (result) {
                        DownloadController.cancelTask(getActivity(), data.getLongValue("id"), false);
                        reload();
                    }
                }

                private void confirmDelete(JSONObject data) {
                    DialogUtils.confirm(getActivity(), "Delete this task?", (result) -> {
                        deleteConfirmed(data, result);
                    });
                }

                // Same as deleteConfirmed, but passes true so the task is cancelled with its file.
                private void deleteWithFileConfirmed(JSONObject data, Boolean result) {
                    if (result) {
                        DownloadController.cancelTask(getActivity(), data.getLongValue("id"), true);
                        reload();
                    }
                }

                private void confirmDeleteWithFile(JSONObject data) {
                    DialogUtils.confirm(getActivity(), "Delete this task with file?", (result) -> {
                        deleteWithFileConfirmed(data, result);
                    });
                }

                // The playlist is built from every grid item in grid order, so the same position
                // indexes both the grid and the playlist. For example, tapping the third cell
                // starts the player at index 2 of the full list.
                @Override
                public void onItemClick(View view, JSONObject data, int position) {
                    List<VideoPlayListItem> playList = new LinkedList<>();
                    for (JGridView.Item c : gridView.getAdapter().getItems()) {
                        VideoPlayListItem item = new VideoPlayListItem();
                        item.videoUri = c.data.getString("targetUri");
                        playList.add(item);
                    }
                    VideoPlayerActivity.start(getActivity(), playList, position, null);
                }

                @Override
                public void onItemLongClick(View view, JSONObject data, int position) {
                    DialogUtils.PopupMenu popupMenu = DialogUtils.popupMenu(getActivity(), view);
                    popupMenu.addItem("Delete", () -> {
                        confirmDelete(data);
                    });
                    popupMenu.addItem("Delete With File", () -> {
                        confirmDeleteWithFile(data);
                    });
                    popupMenu.show();
                }
            });
            return layout.getRootView();
        }

        @Override
        public void onResume() {
            super.onResume();
            // The host's onResume and onPageSelected can reach this before onCreateView, when
            // gridView is still null.
            if (gridView != null) {
                reload();
            }
        }
    }

    /**
     * Active task list, monitored from view creation until the view is destroyed.
     */
    public static class TasksFragment extends Fragment implements ConfirmCallback {

        public static Fragment newInstance() {
            Fragment fragment = new TasksFragment();
            fragment.setArguments(new Bundle());
            return fragment;
        }

        /**
         * Non-null only between onCreateView and onDestroyView.
         */
        private TaskListView taskList;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewBinder layout = new ViewBinder(inflater.getContext(), R.layout.main_download_task);
            layout.bind(this);

            this.taskList = layout.findView(R.id.list, TaskListView.class);
            taskList.getListView().setEmptyView(layout.findView(R.id.emptyView));
            taskList.setFilterFinished(true);
            // Paired with stopMonitor in onDestroyView, so each view has one monitor.
            taskList.startMonitor();
            // Casting is ignored. onOpen instead writes an error-report email to the support
            // address.
            taskList.setListener(new TaskListView.TaskListener() {
                public void onCast(String url) {
                }

                public void onOpen(String url) {
                    // The body opens with the failing URL and blank lines, followed by the package
                    // name, version code, version name and CPU info.
                    StringBuilder sb = new StringBuilder("download error: " + url + "\n\n\n\n\n");
                    sb.append("Package: ").append(TasksFragment.this.getContext().getPackageName()).append("\n");
                    sb.append("VersionCode: ").append(AppInfo.getVersionCode(TasksFragment.this.getContext())).append("\n");
                    sb.append("VersionName: ").append(AppInfo.getVersionName(TasksFragment.this.getContext())).append("\n");
                    sb.append("CPU: ").append(ExternalIntents.getCpuInfo());
                    ExternalIntents.sendEmail(TasksFragment.this.getContext(), PremiumHelper.getSupportEmail(TasksFragment.this.getContext()), "TincatLive Download Error Report", sb.toString());
                }
            });
            return layout.getRootView();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Nulling the field makes a repeated onDestroyView skip a second stopMonitor.
            if (this.taskList != null) {
                this.taskList.stopMonitor();
                this.taskList = null;
            }
        }

        /**
         * Cancels every listed task with the given files flag, then calls getData() on the task
         * list instead of reloading as the finished page does.
         */
        public void onConfirm(boolean withFiles) {
            List<JListView.Item> items = this.taskList.getListView().getAdapter().getItems();
            for (JListView.Item c : items) {
                DownloadController.cancelTask(getActivity(), c.data.getLongValue("id"), withFiles);
            }
            taskList.getData();
        }
    }
}
