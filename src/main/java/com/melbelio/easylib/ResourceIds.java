/*
 * Groups the library's generated resource ids into three nested holders: attribute indices for the
 * multi-state view, layout ids and view ids. Each constant copies its value from R, so other code
 * can reach these ids through one class.
 */
package com.melbelio.easylib;

public final class ResourceIds {

  /**
   * The int constants are positions into the MultiStateView array below, the form that
   * styled-attribute lookups expect. For example, MultiStateView_msv_viewState = 5 selects
   * R.attr.msv_viewState, the sixth entry.
   */
  public static final class MultiStateViewAttrs {
    public static final int MultiStateView_msv_animateViewChanges = 0;
    public static final int MultiStateView_msv_contentView = 1;
    public static final int MultiStateView_msv_emptyView = 2;
    public static final int MultiStateView_msv_errorView = 3;
    public static final int MultiStateView_msv_loadingView = 4;
    public static final int MultiStateView_msv_viewState = 5;
    /**
     * The order must match the index constants above. Inserting or moving an attribute here shifts
     * every later index, so the array and the constants must change together.
     */
    public static final int[] MultiStateView = new int[] { R.attr.msv_animateViewChanges, R.attr.msv_contentView, R.attr.msv_emptyView, R.attr.msv_errorView, R.attr.msv_loadingView, R.attr.msv_viewState };
  }

  /**
   * Plain aliases of R.layout values that add no mapping of their own.
   */
  public static final class LayoutIds {
    public static final int empty_view = R.layout.empty_view;//空页面
    public static final int error_view = R.layout.error_view;//异常页面
    public static final int layout_header = R.layout.layout_header;//头部box
    public static final int layout_root = R.layout.layout_root;//root头部box
    public static final int loading_view = R.layout.loading_view;//加载页面
    public static final int view_header = R.layout.view_header;//header
  }

  public static final class ViewIds {
    public static final int btn_empty = R.id.btn_empty; //空页面按钮
    public static final int btn_error = R.id.btn_error; //异常页面按钮
    public static final int content = R.id.content;   //content
    public static final int empty = R.id.empty;    //Empty点击
    public static final int error = R.id.error;    //error点击
    public static final int header_view_stub = R.id.header_view_stub;  //头部颜色区域
    public static final int iv_back = R.id.iv_back; //返回箭头
    public static final int iv_end1 = R.id.iv_end1;
    public static final int loading = R.id.loading;  //loading控件
    public static final int stub_end_layout = R.id.stub_end_layout; //标题底部显示布局
    public static final int tv_empty = R.id.tv_empty; //空页面文字
    public static final int tv_error = R.id.tv_error;   //异常页面文字
    public static final int tv_title = R.id.tv_title;   //标题文字
    public static final int view_multi_state = R.id.view_multi_state; //页面切换
  }
}
