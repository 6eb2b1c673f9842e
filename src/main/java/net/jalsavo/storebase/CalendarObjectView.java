package net.jalsavo.storebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import net.jalsavo.papyrus.PapyrusActionParams;
import net.jalsavo.papyrus.PapyrusObject;
import net.jalsavo.papyrus.PapyrusObjectHelper;
import net.jalsavo.papyrus.basekit.BKHashMap;
import net.jalsavo.papyrus.basekit.BKString;
import net.jalsavo.papyrus.basekit.BooleanPtr;
import net.jalsavo.papyrus.basekit.CalendarUtils;
import net.jalsavo.papyrus.basekit.DateComponents;
import net.jalsavo.papyrus.basekit.DateUtils;
import net.jalsavo.papyrus.basekit.IndexSet;
import net.jalsavo.papyrus.basekit.Range;
import net.jalsavo.papyrus.sbml.Rect;
import net.jalsavo.papyrus.store.DisplayUnit;

/**
 * 달력 오브젝트 뷰의 기본 동작을 구현한다.
 *
 * <p>
 * <b>지원하는 기능들:</b>
 * </p>
 *
 * <ul>
 * <li>{@code prev} 액션 ({@code moveToPrev})</li>
 * <li>{@code next} 액션 ({@code moveToNext})</li>
 * <li>{@code today} 액션 ({@code moveToToday})</li>
 * </ul>
 *
 * <p>
 * <b>대체(override)하여 사용할 수 있는 메소드:</b>
 * </p>
 *
 * <ul>
 * <li>{@code getAuxiliaryForDisplayUnit} 메소드
 * </ul>
 *
 * <p>
 * <b>프로퍼티 목록:</b>
 * </p>
 *
 * <ul>
 * <li>{@code year} - 캘린더 초기화에 사용할 년도</li>
 * <li>{@code month} - 캘린더 초기화에 사용할 월</li>
 * <li>{@code day} - 캘린더 초기화에 사용할 일</li>
 * <li>{@code mode} - 캘린더 표시 모드</li>
 * <li>{@code data-prefix} - {@code getAuxiliaryForDisplayUnit} 메소드를 호출할 때 사용하는 {@code date} 데이터의 prefix</li>
 * <li>{@code monday-is-first} - 월요일이 주의 첫번째 요일이 되는지 여부</li>
 * </ul>
 *
 * <p>
 * <b>환경변수 목록:</b>
 * </p>
 *
 * <ul>
 * <li>{@code IS_VALID} - 해당 오브젝트가 {@code mNumberOfDays}에 포함되는 유효한 유닛인 경우에 한해 {@code yes}로 설정됨</li>
 * <li>{@code IS_TODAY} - 해당 오브젝트가 오늘을 표현하는 유닛인 경우에 {@code yes}로 설정됨</li>
 * </ul>
 *
 * <p>
 * <b>캘린더의 동작:</b>
 * </p>
 *
 * <ul>
 * <li>{@code mBaseDate}는 {@code mode}에 따라 {@code year, month, day}에 해당하는 기간의 시작 날짜를 저장한다.</li>
 * <li>{@code mFirstDate}는 {@code mBaseDate}에 요일에 맞게 오프셋을 적용한 날짜이다. 즉, {@code mFirstDate}는 캘린더가 표현하고자 하는 블럭의 첫번째 일을 지정한다.</li>
 * <li>{@code mBaseDate}의 요일이 {@code mMondayIsFirst}에 따라 {@code mFirstDate}와 다를 수 있다. 예를들어 {@code mMode}가 {@code monthly}이면서 {@code mMondayIsFirst}가 {@code false}일 경우에는, {@code mBaseDate}가 2월 1일 화요일이라면 {@code mFirstDate}는 1월 30일 일요일이 된다.</li>
 * </ul>
 */
public class CalendarObjectView extends ShowcaseObjectView
{
	/** 캘린더의 기준이되는 날짜 */
	protected Date mBaseDate;

	/** 캘린더가 표시하고자 하는 블록의 첫번째 일 */
	protected Date mFirstDate;

	/** {@code year, month, day}에 표현된 날짜 컴포넌트 */
	protected DateComponents mComponents;

	/** 캘린더가 표현하고자 하는 총 일 수 */
	protected int mNumberOfDays;

	/** 현재 날짜 */
	protected Date mToday;

	/** 캘린더 표시 모드 */
	private String mMode;

	/** {@code getAuxiliaryForDisplayUnit} 호출에 전달할 {@code date} 데이터의 prefix */
	private String mDataPrefix;

	/** 월요일이 주의 첫번째 요일이 되는지 여부 */
	protected boolean mMondayIsFirst;

	public CalendarObjectView(Context context, Rect rect)
	{
		super(context, rect);
	}

	/**
	 * 특정 날짜에 해당하는 부가적인 데이터를 반환한다. 오브젝트에 이름이 설정되어 있을 때 호출되며, 컬렉션을 사용하는 경우 해당 이름의 컬렉션에서, 그렇지 않은 경우 해당 이름의 쇼케이스에서
	 * {@code date} 데이터(prefix 포함)를 식별자로 하여 유닛을 검색한다.
	 *
	 * @param displayUnit
	 *            대상이 되는 디스플레이 유닛
	 * @return 검색된 디스플레이 유닛
	 */
	protected DisplayUnit getAuxiliaryForDisplayUnit(DisplayUnit displayUnit)
	{
		String date = BKHashMap.getStringForKey(displayUnit.getDataDict(), "date");

		if(mDataPrefix != null)
		{
			date = String.format("%s%s", mDataPrefix, date);
		}

		if(mUsesCollection)
		{
			return getCatalog().getDisplayUnitForIdentifierInCollectionOfName(date, getName());
		}
		else
		{
			return getCatalog().getDisplayUnitForIdentifierInShowcaseOfName(date, getName());
		}
	}

	/**
	 * 표시 모드에 따라서 적절한 캘린더의 기준 날짜를 반환한다.
	 *
	 * @param mode
	 *            현재 모드
	 * @param year
	 *            캘린더가 초기화된 년도
	 * @param month
	 *            캘린더가 초기화된 월
	 * @param day
	 *            캘린더가 초기화된 일
	 * @return 현재의 표시 모드와 날짜 컴포넌트에 대한 기준 날짜. 예를든어 표시 모드가 월간 단위일 경우 기준 날짜는 해당 월의 1일이 된다.
	 */
	protected Date getBaseDateForMode(String mode, int year, int month, int day)
	{
		Calendar cal = CalendarUtils.getCurrentCalendar();
		Date baseDate;

		DateComponents comp = new DateComponents();
		int offset;

		if (mode.equals("monthly"))
		{
			comp.year = year;
			comp.month = month;
			comp.day = 1; // 해당 월의 1일

			baseDate = CalendarUtils.getDateFromComponents(cal, comp);
		}
		else if (mode.equals("weekly"))
		{
			// Days to step back to the week's first day, in the range 0..6. comp.day can go to
			// zero or below, so getDateFromComponents must accept out-of-range days, as it does
			// from normalizeDate.
			offset = ((7 + getDayOfWeek(year, month, day)) - ((mMondayIsFirst) ? 1 : 0)) % 7;

			comp.year = year;
			comp.month = month;
			comp.day = day - offset; // 해당 주의 첫번째 날 (일 또는 월)

			baseDate = CalendarUtils.getDateFromComponents(cal, comp);
		}
		else if (mode.equals("daily"))
		{
			comp.year = year;
			comp.month = month;
			comp.day = day;

			baseDate = CalendarUtils.getDateFromComponents(cal, comp);
		}
		else
		{
			// An unknown mode uses the current instant, time of day included.
			// getNumberOfDaysForMode gives 0 for it, so no unit is ever valid.
			baseDate = new Date();
		}

		return baseDate;
	}

	/**
	 * 현재 표시되고 있는 날짜 컴포넌트 값 중 '일'을 반환한다.
	 *
	 * @return '일'
	 */
	public int getDay()
	{
		return mComponents.day;
	}

	/**
	 * 지정된 날의 요일을 {@code DateUtils.getDayOfWeek}로 구하여 반환한다.
	 *
	 * @param year
	 *            년도
	 * @param month
	 *            월
	 * @param day
	 *            일
	 * @return 지정된 날의 요일
	 */
	protected int getDayOfWeek(int year, int month, int day)
	{
		Calendar cal = CalendarUtils.getCurrentCalendar();
		DateComponents comp = new DateComponents();
		Date date;

		comp.year = year;
		comp.month = month;
		comp.day = day;

		date = CalendarUtils.getDateFromComponents(cal, comp);

		return DateUtils.getDayOfWeek(date);
	}

	/**
	 * 캘린더에서 지정된 인덱스가 가리키는 날({@code mFirstDate}로부터 인덱스만큼 지난 날)에 해당하는 {@code DisplayUnit} 오브젝트를 반환한다.
	 *
	 * @param index
	 *            대상이 되는 인덱스
	 * @return 인덱스가 가리키는 날짜에 해당하는 디스플레이 유닛
	 */
	@Override
	protected DisplayUnit getDisplayUnitAtIndex(int index)
	{
		Calendar calendar = CalendarUtils.getCurrentCalendar();
		Date date;

		DateComponents dayComp = new DateComponents();
		// Index 0 is mFirstDate, which in monthly mode can fall in the previous month.
		dayComp.day = index;

		date = CalendarUtils.getDateByAddingComponents(calendar, dayComp, mFirstDate);

		return getDisplayUnitForDate(date);
	}

	/**
	 * 날짜에 해당하는 {@code DisplayUnit} 오브젝트를 반환한다.
	 *
	 * @param date
	 *            대상이 되는 날짜
	 * @return 날짜에 해당하는 디스플레이 유닛
	 */
	protected DisplayUnit getDisplayUnitForDate(Date date)
	{
		HashMap<String, Object> dataDict = new HashMap<String, Object>();
		String identifier;
		DisplayUnit displayUnit;

		DateComponents comp = CalendarUtils.getComponentsFromDate(CalendarUtils.getCurrentCalendar(),
				CalendarUtils.CalendarUnitYear | CalendarUtils.CalendarUnitMonth | CalendarUtils.CalendarUnitDay | CalendarUtils.CalendarUnitWeekday, date);
		String date_str;
		String[] weekdays = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

		// For example, year 2024, month 2, day 1 gives "20240201" and the identifier
		// "CALENDAR:20240201".
		date_str = String.format("%4d%02d%02d", comp.year, comp.month, comp.day);
		identifier = String.format("CALENDAR:%s", date_str);

		// A cached unit is returned as is, so the auxiliary lookup below runs only when a unit is
		// first built for this identifier.
		displayUnit = getCachedDisplayUnitForIdentifier(identifier);

		if (displayUnit != null)
		{
			return displayUnit;
		}

		dataDict.put("id", identifier);
		dataDict.put("date", date_str);
		// isTodayForDisplayUnit and isValidForDisplayUnit compare against this value in seconds.
		dataDict.put("timestamp", String.valueOf((date.getTime() / 1000))); // 1970년 1월 1일 부터의 초
		dataDict.put("year", String.valueOf(comp.year));
		dataDict.put("month", String.valueOf(comp.month));
		dataDict.put("day", String.valueOf(comp.day));
		dataDict.put("weekday", weekdays[comp.weekday - 1]); // weekday는
																// 일요일이 1부터

		displayUnit = new DisplayUnit(identifier, "showcase", "calendar", dataDict);

		if (getName() != null)
		{
			// Auxiliary data is appended onto the calendar keys built above.
			DisplayUnit auxDisplayUnit = getAuxiliaryForDisplayUnit(displayUnit);
			if (auxDisplayUnit != null)
			{
				displayUnit.appendDataDict(auxDisplayUnit.getDataDict());
			}
		}

		cacheDisplayUnit(displayUnit);

		return displayUnit;
	}

	@Override
	protected DisplayUnit getDisplayUnitForSubviews()
	{
		// Subviews get the unit for the base date, which in monthly mode is the 1st rather than
		// the padded first date.
		if (mBaseDate != null)
		{
			return getDisplayUnitForDate(mBaseDate);
		}

		return super.getDisplayUnitForSubviews();
	}

	/**
	 * 지정된 범위의 인덱스를 순회하지만, 현재는 유닛을 추가하지 않으므로 빈 배열을 반환한다.
	 *
	 * @param range
	 *            순회할 인덱스의 범위
	 * @return 디스플레이 유닛 배열
	 */
	@Override
	protected ArrayList<DisplayUnit> getDisplayUnitsAtRange(Range range)
	{
		IndexSet indexSet = IndexSet.getIndexSetWithIndexesInRange(range);
		final ArrayList<DisplayUnit> displayUnits = new ArrayList<DisplayUnit>();

		indexSet.enumerateIndexesUsingBlock(new IndexSet.EnumerateHandler()
			{
				@Override
				public void run(final int index, final BooleanPtr stop)
				{
				}
			});

		return displayUnits;
	}

	/**
	 * 상위 클래스의 환경변수 목록을 그대로 반환한다.
	 *
	 * @return 환경변수 목록
	 */
	@Override
	public HashMap<String, String> getEnvironment()
	{
		return super.getEnvironment();
	}

	/**
	 * 지정된 디스플레이 유닛과 관련된 환경변수를 반환한다. 상위 클래스의 환경변수에 {@code IS_VALID}, {@code IS_TODAY}를 추가한다.
	 *
	 * @param displayUnit
	 *            대상이 되는 디스플레이 유닛
	 * @return 해당 디스플레이 유닛과 관련된 환경변수 목록
	 */
	@Override
	public HashMap<String, String> getEnvironmentForDisplayUnit(DisplayUnit displayUnit)
	{
		HashMap<String, String> env = super.getEnvironmentForDisplayUnit(displayUnit);
		if (env == null)
		{
			env = new HashMap<String, String>();
		}

		if (isValidForDisplayUnit(displayUnit))
		{
			env.put("IS_VALID", "yes");
		}

		if (isTodayForDisplayUnit(displayUnit))
		{
			env.put("IS_TODAY", "yes");
		}

		return env;
	}

	/**
	 * 표시 모드에 따라서 캘린더에 표시를 시작해야 하는 날짜를 반환한다.
	 *
	 * @param mode
	 *            현재 모드
	 * @param baseDate
	 *            기준이 되는 날짜
	 * @return 기준 날짜에 대한 요일별 오프셋(offset)이 적용된 날짜. 단, 표시 모드가 월간, 주간 단위가 아닌 경우는 기준 날짜와 동일함에 유의
	 */
	protected Date getFirstDateForMode(String mode, Date baseDate)
	{
		if (mode.equals("monthly") || mode.equals("weekly"))
		{
			Calendar calendar = CalendarUtils.getCurrentCalendar();
			Date resultDate;

			DateComponents comp;
			int weekday;
			int offset;

			comp = CalendarUtils.getComponentsFromDate(calendar,
					CalendarUtils.CalendarUnitYear | CalendarUtils.CalendarUnitMonth | CalendarUtils.CalendarUnitDay, baseDate);
			weekday = DateUtils.getDayOfWeek(baseDate);
			// This is the same offset as in getBaseDateForMode. In weekly mode the base date is
			// already the week's first day, so the offset is 0 and the first date equals the base
			// date.
			offset = ((7 + weekday) - ((mMondayIsFirst) ? 1 : 0)) % 7;
			comp.day -= offset;
			resultDate = CalendarUtils.getDateFromComponents(calendar, comp);

			return resultDate;
		}

		return baseDate;
	}

	/**
	 * 현재 표시되고 있는 날짜 컴포넌트 값 중 '월'을 반환한다.
	 *
	 * @return '월'
	 */
	public int getMonth()
	{
		return mComponents.month;
	}

	/**
	 * 표시 모드와 해당하는 기준 날짜에 따라서 캘린더가 표시하고자 하는 총 일 수를 반환한다.
	 *
	 * @param mode
	 *            현재 모드
	 * @param baseDate
	 *            기준 날짜
	 * @return 현재의 표시 모드에 따른 전체 일 수
	 */
	protected int getNumberOfDaysForMode(String mode, Date baseDate)
	{
		if (mode.equals("monthly"))
		{
			// This is the length of the base date's month, for example 29 for a February in a leap
			// year.
			return (int) CalendarUtils.getRangeOfUnitInUnit(CalendarUtils.getCurrentCalendar(), CalendarUtils.CalendarUnitDay, CalendarUtils.CalendarUnitMonth,
					baseDate).length;
		}
		else if (mode.equals("weekly"))
		{
			return 7;
		}
		else if (mode.equals("daily"))
		{
			return 1;
		}

		return 0;
	}

	/**
	 * 리스트 내의 유닛 수를 반환한다.
	 *
	 * @return 리스트 내의 유닛 수
	 */
	@Override
	protected int getNumberOfDisplayUnits()
	{
		if (mMode.equals("monthly"))
		{
			return getNumberOfDisplayUnitsForMonthlyMode();
		}
		else if (mMode.equals("weekly"))
		{
			return 7;
		}

		// Daily mode and any unknown mode show a single unit.
		return 1;
	}

	/**
	 * 표시 모드는 월간이고 대상이 되는 기준 날짜가 1일부터 주의 첫번째 요일 단위로 표시된다고 가정하고, 실제로 표시되어야 하는 총 유닛의 수를 반환한다.
	 *
	 * @return 표시해야 하는 총 유닛의 수
	 */
	protected int getNumberOfDisplayUnitsForMonthlyMode()
	{
		// Leading days before the 1st plus the days of the month, rounded up to whole weeks. For
		// example, an offset of 2 and 28 days gives ((2 + 28 - 1) / 7 + 1) * 7 = 35 units, while
		// an offset of 0 and 28 days gives 28.
		return ((((7 + DateUtils.getDayOfWeek(mBaseDate)) - ((mMondayIsFirst) ? 1 : 0)) % 7
				+ (int) CalendarUtils.getRangeOfUnitInUnit(CalendarUtils.getCurrentCalendar(), CalendarUtils.CalendarUnitDay, CalendarUtils.CalendarUnitMonth,
						mBaseDate).length - 1) / 7 + 1) * 7;
	}

	/**
	 * 상위 클래스의 템플릿 변수 목록을 반환한다.
	 *
	 * @return 템플릿 변수 목록 혹은 {@code null}
	 */
	@Override
	public HashMap<String, String> getTemplateVariables()
	{
		HashMap<String, String> vars = super.getTemplateVariables();
		if (vars != null)
		{
			return vars;
		}

		return null;
	}

	/**
	 * 디스플레이 유닛과 관련된 템플릿 변수를 반환한다. 상위 클래스가 {@code null}을 반환하면 빈 목록을 반환한다.
	 *
	 * @param displayUnit
	 *            대상이 되는 디스플레이 유닛
	 * @return 해당 디스플레이 유닛과 관련된 템플릿 변수 목록
	 */
	@Override
	public HashMap<String, String> getTemplateVariablesForDisplayUnit(DisplayUnit displayUnit)
	{
		HashMap<String, String> templates = super.getTemplateVariablesForDisplayUnit(displayUnit);
		if (templates == null)
		{
			templates = new HashMap<String, String>();
		}

		return templates;
	}

	/**
	 * 현재 날짜를 반환한다. 년, 월, 일 컴포넌트만으로 날짜를 다시 만든다.
	 *
	 * @return 현재 날짜
	 */
	protected Date getToday()
	{
		Calendar cal = CalendarUtils.getCurrentCalendar();
		DateComponents comp = CalendarUtils.getComponentsFromDate(cal,
				CalendarUtils.CalendarUnitYear | CalendarUtils.CalendarUnitMonth | CalendarUtils.CalendarUnitDay, new Date());

		return CalendarUtils.getDateFromComponents(cal, comp);
	}

	/**
	 * 현재 표시되고 있는 날짜 컴포넌트 값 중 '년도'를 반환한다.
	 *
	 * @return '년도'
	 */
	public int getYear()
	{
		return mComponents.year;
	}

	/**
	 * 지정된 디스플레이 유닛이 오늘 날짜를 표상하는 유닛인지 여부를 반환한다.
	 *
	 * @param displayUnit
	 *            대상이 되는 디스플레이 유닛
	 * @return 대상이 되는 유닛이 오늘 날짜를 표상하는 유닛일 경우 {@code true}
	 */
	protected boolean isTodayForDisplayUnit(DisplayUnit displayUnit)
	{
		String timestamp = BKHashMap.getStringForKey(displayUnit.getDataDict(), "timestamp");
		long ts = BKString.getIntegerValue(timestamp);

		// Exact equality works only because both timestamps come from dates rebuilt from year,
		// month and day alone. mToday changes only on reloadData.
		if (ts == (mToday.getTime() / 1000))
		{
			return true;
		}

		return false;
	}

	/**
	 * 지정된 디스플레이 유닛이 현재 유효한 유닛인지 여부를 반환한다.
	 *
	 * @param displayUnit
	 *            대상이 되는 디스플레이 유닛
	 * @return 대상이 되는 유닛이 현재 유효한 유닛일 경우 {@code true}
	 */
	protected boolean isValidForDisplayUnit(DisplayUnit displayUnit)
	{
		String timestamp = BKHashMap.getStringForKey(displayUnit.getDataDict(), "timestamp");
		long ts = BKString.getIntegerValue(timestamp);
		boolean valid;

		// The valid window runs from the base date to mNumberOfDays - 1 days later. In monthly
		// mode, the padding days before the 1st and after the last day fall outside it. With
		// mNumberOfDays 0, the upper bound is below the base, so nothing is valid.
		if (ts < (mBaseDate.getTime() / 1000))
		{
			valid = false;
		}
		else
		{
			// mNumberOfDays - 1: 기준 날짜가 첫째 날이므로 마지막 날은 그로부터 (일 수 - 1)일 뒤
			if (ts <= (mBaseDate.getTime() / 1000) + 86400 * (mNumberOfDays - 1))
			{
				valid = true;
			}
			else
			{
				valid = false;
			}
		}

		return valid;
	}

	/**
	 * 다음 캘린더로 이동한다.
	 */
	public void moveToNext()
	{
		if (mMode.equals("monthly"))
		{
			// The day is reset to 1 before normalizing, so a move from the 31st cannot spill past
			// the next month into the month after it.
			mComponents.month += 1;
			mComponents.day = 1;

			normalizeDate();
			reloadData();
		}
		else if (mMode.equals("weekly"))
		{
			// The day can run past the month's length here; normalizeDate turns it back into a
			// real date.
			mComponents.day += 7;

			normalizeDate();
			reloadData();
		}
		else if (mMode.equals("daily"))
		{
			mComponents.day += 1;

			normalizeDate();
			reloadData();
		}
	}

	/**
	 * 이전 캘린더로 이동한다.
	 */
	public void moveToPrev()
	{
		if (mMode.equals("monthly"))
		{
			// The day is reset to 1 for the same reason as in moveToNext, so a month with fewer
			// days is not skipped.
			mComponents.month -= 1;
			mComponents.day = 1;

			normalizeDate();
			reloadData();
		}
		else if (mMode.equals("weekly"))
		{
			mComponents.day -= 7;

			normalizeDate();
			reloadData();
		}
		else if (mMode.equals("daily"))
		{
			mComponents.day -= 1;

			normalizeDate();
			reloadData();
		}
	}

	/**
	 * 오늘 날짜가 포함된 캘린더로 이동한다.
	 */
	public void moveToToday()
	{
		// Components taken from a real date are already in range, so no normalizing is needed.
		DateComponents comp = CalendarUtils.getComponentsFromDate(CalendarUtils.getCurrentCalendar(),
				CalendarUtils.CalendarUnitYear | CalendarUtils.CalendarUnitMonth | CalendarUtils.CalendarUnitDay, new Date());

		mComponents.year = comp.year;
		mComponents.month = comp.month;
		mComponents.day = comp.day;

		reloadData();
	}

	/**
	 * 현재 날짜 컴포넌트에 대한 정규화(normalize)를 수행한다.
	 */
	protected void normalizeDate()
	{
		// Rebuilding the components through a Date resolves out-of-range month or day values left
		// by the move methods into the date they stand for.
		Calendar cal = CalendarUtils.getCurrentCalendar();
		DateComponents src = new DateComponents();
		Date date;

		src.year = mComponents.year;
		src.month = mComponents.month;
		src.day = mComponents.day;

		date = CalendarUtils.getDateFromComponents(cal, src);

		DateComponents dest = CalendarUtils.getComponentsFromDate(cal,
				CalendarUtils.CalendarUnitYear | CalendarUtils.CalendarUnitMonth | CalendarUtils.CalendarUnitDay, date);

		mComponents.year = dest.year;
		mComponents.month = dest.month;
		mComponents.day = dest.day;
	}

	/**
	 * 특정 액션을 수행하기 위해 필요한 동작을 수행한다.
	 *
	 * @param name
	 *            액션의 이름
	 * @param params
	 *            액션에 관한 추가 데이터를 저장하는 {@code PapyrusActionParams} 오브젝트
	 */
	@Override
	public void performAction(String name, PapyrusActionParams params)
	{
		// Action names not handled here fall through to the superclass.
		if (name.equals("prev"))
		{
			moveToPrev();
		}
		else if (name.equals("next"))
		{
			moveToNext();
		}
		else if (name.equals("today"))
		{
			moveToToday();
		}
		else
		{
			super.performAction(name, params);
		}
	}

	@Override
	public void reloadData()
	{
		Date date;

		// The base date must be set first, because the first date and the day count are both
		// derived from it. All fields are refreshed before super.reloadData(), so unit lookups
		// made during the reload see the new range and today's date.
		date = getBaseDateForMode(mMode, mComponents.year, mComponents.month, mComponents.day);
		mBaseDate = date;

		date = getFirstDateForMode(mMode, mBaseDate);
		mFirstDate = date;

		mNumberOfDays = getNumberOfDaysForMode(mMode, mBaseDate);
		mToday = getToday();

		super.reloadData();
	}

	@Override
	public void setObject(PapyrusObject object, PapyrusObjectHelper helper)
	{
		super.setObject(object, helper);

		Calendar cal = CalendarUtils.getCurrentCalendar();
		DateComponents comp = CalendarUtils.getComponentsFromDate(cal, CalendarUtils.CalendarUnitYear | CalendarUtils.CalendarUnitMonth
				| CalendarUtils.CalendarUnitDay, new Date());

		// Each property left unset falls back to today's value.
		comp.year = intValueForProperty("year", comp.year);
		comp.month = intValueForProperty("month", comp.month);
		comp.day = intValueForProperty("day", comp.day);

		mComponents = comp;
		// Mode defaults to monthly. setObject must run before reloadData or any move, since those
		// read mComponents and mMode.
		mMode = valueForProperty("mode", "monthly");
		mDataPrefix = valueForProperty("data-prefix", null);
		mMondayIsFirst = boolValueForProperty("monday-is-first", false);
	}
}
