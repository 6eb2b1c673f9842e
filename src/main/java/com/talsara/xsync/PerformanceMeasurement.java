/*
 * Measures wall-clock time and data sizes for nested sections of work and logs them in readable
 * units. startTime fills the slot at the current depth and moves one level deeper, and endTime
 * steps back to that slot, so matching pairs nest like a stack. displayResult reads the slot at
 * the current depth, which is the one the last endTime closed, wraps its figures in a Speed, and
 * logs elapsed time, processed size and speed. Speed keeps raw bytes and milliseconds beside
 * scaled copies, and its convert methods refresh those copies and the chosen unit whenever a value
 * or unit is set.
 */
package com.talsara.xsync;

import android.util.Log;

/**
 * 퍼포먼스 측정
 */
public class PerformanceMeasurement {
	/**
	 * Units run smallest to largest, and the convert methods use the ordinal as the scale step. TU
	 * maps an ordinal back to its constant, with automatic mapping to null.
	 */
	public enum TimeUnit {
		milliSec, sec, miniute, hour, automatic;
		/**
		 * Labels are indexed by ordinal and start with a space so they can follow a number
		 * directly. automatic has no label, but the convert methods only ever store the first four
		 * units, so lookups stay in range.
		 */
		public static String[]str ={" " + milliSec.toString(), " " + sec.toString(), 
									" " + miniute.toString(), " " + hour.toString()};
		public static TimeUnit[]TU ={milliSec, sec, miniute, hour, null};
	}
	public enum DataUnit {
		Byte, kiloByte, megaByte, gigaByte, automatic;
		public static String[]str ={" " + Byte.toString(), " " + kiloByte.toString(),
									" " + megaByte.toString(), " " + gigaByte.toString()};
		public static DataUnit[]DU ={Byte, kiloByte, megaByte, gigaByte, null};
	}
	
	public static class Speed {
		/**
		 * The three raw fields hold the unscaled input in bytes, milliseconds and bytes per
		 * millisecond.
		 */
		private long dataSize = 0; // bytes.
		private long time = 0; // msec
		private long rawSpeed = 0; // byte/msec
		TimeUnit timeUnit;
		DataUnit dataUnit;
		
		/**
		 * Hold the values in the current dataUnit and timeUnit, and are rewritten on every set or
		 * convert call.
		 */
		private long scaledDataSize = 0;
		private long scaledTime = 0;
		private long scaledSpeed = 0;
		
		Speed (Speed s) {
			this (s.dataSize, s.time, s.rawSpeed);
		}
		/**
		 * The default units must be set before setS and setT, because the convert methods switch
		 * on them and a null unit would throw. rawSpeed is then derived from S and T by getSpeed.
		 */
		Speed (long S, long T, long V) {
			this.timeUnit = TimeUnit.sec;
			this.dataUnit = DataUnit.kiloByte;
			this.units = new speedUnits(this.dataUnit, this.timeUnit);

			setS (S);
			setT (T);
			getSpeed();
		}
		Speed (long S, long T) {
			this.timeUnit = TimeUnit.sec;
			this.dataUnit = DataUnit.kiloByte;
			this.units = new speedUnits(this.dataUnit, this.timeUnit);

			setS (S);
			setT (T);
		}
		/**
		 * Integer bytes per millisecond, so 5000 bytes over 2000 ms gives 2. When time is 0, the
		 * previous rawSpeed, initially 0, is returned unchanged.
		 */
		public long getSpeed () {
			if (this.time != 0)
				rawSpeed = dataSize/time;
			return rawSpeed;
		}
		public void setS (long s) {
			dataSize = s;	
			convertDataUnit (dataUnit);
		}
		public long getS () {return (dataSize);}
		
		public void setT (long t) {
			time = t;
			convertTimeUnit (this.timeUnit);
		}
		public long getT () {return (time);}
		
		public void setV (long v) {rawSpeed = v;}
		public long getV (){ return (rawSpeed);}
		
		long takeKbPerSec() {
			int i = getTUOffset() - TimeUnit.sec.ordinal();
			if (i > 0) {
				do {
					if (dataSize < 60) 
						break;
					dataSize /= 60;
					time /= 60;
					i -= 2;
				} while (i != 0);
			} else if (i < 0 && getTUOffset() <= TimeUnit.sec.ordinal()) {
				dataSize *= 1000;
				time *= 1000;
			}
			setTimeUnit(TimeUnit.sec);
			setDataUnit(DataUnit.kiloByte);
			
			return getScaledSpeed();
		}
		
		/** Returns the scaled speed with the current time unit and data unit. */
		public long getScaledSpeed() {
			return getScaledSpeed(null, null);
		}
		/**
		 * A null unit leaves the current one in place. Integer division of the scaled values:
		 * 5,000,000 bytes over 125,000 ms with automatic for both scales to 4 megaByte and 2
		 * miniute, giving 2.
		 */
		public long getScaledSpeed(DataUnit d, TimeUnit t) {
			// fix data unit and time unit of scaled speed
			if (d != null) setDataUnit(d);
			if (t != null) setTimeUnit(t);
			if (scaledTime != 0) scaledSpeed = scaledDataSize / scaledTime;
			
			return scaledSpeed;
		}
		public long getScaledSpeed(speedUnits units) {
			return getScaledSpeed(units.dataUnit, units.timeUnit);
		}
		
		/**
		 * The int constructor looks units up by ordinal, so index 4 gives null, which
		 * getScaledSpeed(speedUnits) treats as keeping the current unit.
		 */
		class speedUnits {
			DataUnit dataUnit;
			TimeUnit timeUnit;
			public speedUnits(DataUnit d, TimeUnit t) {
				dataUnit = d;
				timeUnit = t;
			}
			public speedUnits(speedUnits u) {
				this(u.dataUnit, u.timeUnit);
			}
			public speedUnits(int d, int t) {
				this(DataUnit.DU[d], TimeUnit.TU[t]);
			}
		}
		
		/** Time unit and data unit given at construction. */
		speedUnits units;
		
		public DataUnit getDataUnit() {
			return dataUnit;
		}
		
		public DataUnit setDataUnit(DataUnit dataU) {
			return convertDataUnit (dataU);
		}
		
		/**
		 * The cases fall through, so the requested unit is the largest one allowed, and the method
		 * steps down until the size passes 1024 of the next smaller unit. For example, 5,000,000
		 * bytes asked as megaByte becomes 4 megaByte, while 500 bytes asked as kiloByte stays 500
		 * Byte.
		 */
		private DataUnit convertDataUnit(DataUnit dataU) {
			int i = 0;
			
			switch (dataU) {
			default :
				if (dataSize / 1024 / 1024 > 1024) {
					scaledDataSize = dataSize / 1024 / 1024 / 1024;
					i = 3;
					break;
				}
			case megaByte:
				if (dataSize / 1024 > 1024) {
					scaledDataSize = dataSize / 1024 / 1024;
					i = 2;
					break;
				}				
			case kiloByte:
				if (dataSize > 1024) {
					scaledDataSize = dataSize / 1024;
					i++;
					break;
				}				
			case Byte:
				scaledDataSize = dataSize;
				break;
			}
			
			return (dataUnit = DataUnit.DU[i]);
		}

		public int getDUOffset() {
			return dataUnit.ordinal();
		}
		public String getDUStr() {
			return DataUnit.str[getDUOffset()];
		}
		
		public TimeUnit getTimeUnit() {
			return timeUnit;
		}
		
		public TimeUnit setTimeUnit(TimeUnit timeU) {
			return convertTimeUnit (timeU);
		}
			
		/**
		 * Same fall-through as convertDataUnit, with thresholds of 1000 ms and 60. For example,
		 * 125,000 ms becomes 125 sec when sec is asked, and 2 miniute when miniute or automatic is
		 * asked.
		 */
		private TimeUnit convertTimeUnit(TimeUnit timeU) {
			int i = 0;
			
			switch (timeU) {
			default :
				if (time / 1000 / 60 >= 60) {
					scaledTime = time / 1000 / 60 / 60;
					i = 3;
					break;
				}
			case miniute:
				if (time / 1000 >= 60) {
					scaledTime = time / 1000 / 60;
					i = 2;
					break;
				}				
			case sec:
				if (time >= 1000) {
					scaledTime = time / 1000;
					i++;
					break;
				}				
			case milliSec:
				scaledTime = time;
				break;
			}
			
			return (timeUnit = TimeUnit.TU[i]);
		}
		public int getTUOffset() {
			return timeUnit.ordinal();
		}
		public String getTUStr() {
			return TimeUnit.str[getTUOffset()];
		}
	}
	
	
	
	
	/**
	 * Each array is indexed by nesting depth. The twentieth startTime without a matching endTime
	 * throws after storing its values.
	 */
	private final int maxCell = 20;
	private int crrIdx = 0;
	// 메커니즘 자체는 매우 간단함.
	// 스타트(): 스타트 시간 부여. 
	// 엔드(): 엔드 시간 부여, 경과 시간 자동 계산
	// 결과 보고() 호출하면 경과 시간 표시
	private long[]startTime = new long[maxCell];
	private long[]endTime = new long[maxCell];
	private long[]elapsedTime = new long[maxCell];
	private long[]startDataSize = new long[maxCell];

	private long[]endDataSize = new long[maxCell];	
	private long[]processedDataSize = new long[maxCell];
	
	public PerformanceMeasurement () {
		}
	
	/** 디폴트 디스플레이방식으로서 display{@link Speed} */
	public void displayResult() {
		displayResult(TimeUnit.milliSec, DataUnit.kiloByte, "");
	}
	
	/** 디폴트 디스플레이방식으로서 display{@link Speed} */
	public void displayResult(String logHead) {
		displayResult(TimeUnit.milliSec, DataUnit.kiloByte, logHead);
	}
	
	/** 측정 직전에 호출. */
	public void startTime() {
		// Stores -1 as the start size, which later makes displayResult log only the elapsed time.
		startTime(-1);
	}
	/** 측정 직전에 호출. 
	 * @param startS 작업을 위해 시작 시점에서 인지하고 있는 데이터 사이즈 */
	public void startTime(int startS) {
		startTime[crrIdx] = System.currentTimeMillis();
		startDataSize[crrIdx] = startS;
		if ( ++crrIdx >= maxCell) {
			throw new RuntimeException();
		}
	}
	
	/** 측정 직후에 후출.
	 */
	public void endTime() {
		endTime(0);
	}
	
	/** 측정 직후에 후출.
	 * @param endS 작업을 위해 종료 시점에서 인지하고 있는 데이터 사이즈 */
	public void endTime(int endS) {
		// The pre-decrement selects the slot filled by the matching startTime. The processed size
		// is the sum of the start and end sizes, not their difference.
		endTime[--crrIdx] = System.currentTimeMillis();
		endDataSize[crrIdx] = endS; 
		elapsedTime[crrIdx] = endTime[crrIdx] - startTime[crrIdx];
		processedDataSize[crrIdx] = startDataSize[crrIdx] + endDataSize[crrIdx];
		if ( crrIdx < 0) {
			throw new RuntimeException();
		}
	}

	
	void convertUnits(int FU, int TU, DataUnit S, TimeUnit T, Long s, Long t) {
		int i;
		// 시각 단위 변환
		i = TU - T.ordinal();
		if (i > 0) {
			if (TU <= TimeUnit.sec.ordinal()) {
				t *= 1000;
				s /= 1000;
				--i;
			}
			do {
				t *= 60;
				s /= 60;
			} while ( --i != 0);
		} else if (i < 0) {
			if (TU <= TimeUnit.sec.ordinal()) {
				if (t >= 1000) {
					t /= 1000;
					s *= 1000;
					++i;
				} else {
					t = 0L;
				}
			}
			if (i != 0) {
				do {
					if (t >= 60) {
						t /= 60;
						s *= 60;
						++i;
					} else {
						t = 0L;
					}
				} while (i != 0);
			}
		}
		
		i = FU - S.ordinal();
		if (i < 0) {
			s.longValue();
		} else if (i > 0) {
			do {
				s *= 1024;
			} while ( ++i != 0);
		}
	}
	
	void convertUnits(int FU, int TU, DataUnit S, TimeUnit T, Long s) {
		int i;
		// 시각 단위 변환
		i = TU - T.ordinal();
		if (i > 0) {
			if (TU <= TimeUnit.sec.ordinal()) {
				s *= 1000;
				--i;
			}
			do {
				s *= 60;
			} while ( --i != 0);
		} else if (i < 0) {
			if (TU <= TimeUnit.sec.ordinal()) {
				if (s >= 1000) {
					s /= 1000;
					++i;
				} else {
					s = 0L;
				}
			}
			do {
				if (s >= 60) {
					s /= 60;
					++i;
				} else {
					s = 0L;
				}
			} while (++i != 0);
		}
		
		i = FU - S.ordinal();
		if (i > 0) {
			s.longValue();
		} else if (i < 0) {
			do {
				s *= 1024;
			} while ( ++i != 0);
		}
	}
	
	/**
	 * Time is scaled first to defaultT and logged. The size and speed lines are skipped if either
	 * recorded size is -1.
	 */
	public void displayResult(TimeUnit defaultT, DataUnit defaultS, String logHead) {
		int n = crrIdx;
		Speed main = new Speed(
					processedDataSize[n],
					elapsedTime[n]);
		
		// settings
		main.setTimeUnit(defaultT);
		// 	set scaled values.
		Log.d("--XSync20Test--", logHead + " Elapsed time: " + 
								main.scaledTime + main.getTUStr());
		
		// [Processed data size]
		if (startDataSize[n] == -1 || endDataSize[n] == -1)
			return; // 표시할 의미 없음.
		
		// 	set scaled values.
		main.setDataUnit(defaultS);
		Log.d("--XSync20Test--", logHead + " Processed data size: " +
								main.scaledDataSize + main.getDUStr());

		// [Processing Speed]
		// 보고서를 위한 시간 단위/량 단위 확보
		String logSuffix = main.getDUStr() + "/" + main.getTUStr();
		// 스피드 계산
		long speedData = main.getScaledSpeed(DataUnit.automatic, TimeUnit.automatic);
		// The automatic rescale on the line before may change both units, so the suffix is rebuilt
		// to match speedData.
		logSuffix = main.getDUStr() + "/" + main.getTUStr();
		Log.d("--XSync20Test--", logHead + " Processing Speed : " +
								speedData + logSuffix);
	}
}
