package eco.app.libropia.v2.lib.fragment;

import androidx.fragment.app.Fragment;

/**
 * 도서관 메인 화면의 탭(회원증, 메뉴, 대출현황); 선택한 도서관이 바뀌면 setChangedLibCode 로 다시 그린다.
 */
public abstract class LibMainFragment extends Fragment {

	public abstract void setChangedLibCode();
}
