package com.example.bbsaturationlibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Tracks heart beats in the IR signal with a state machine and derives an SpO2 ratio from
 * 1500-sample blocks.
 */
public class PulsOximetryCalculation {


    public enum BeatDetectorState {
        BEATDETECTOR_STATE_INIT,
        BEATDETECTOR_STATE_WAITING,
        BEATDETECTOR_STATE_FOLLOWING_SLOPE,
        BEATDETECTOR_STATE_MAYBE_DETECTED,
        BEATDETECTOR_STATE_MASKING
    }
    private BeatDetectorState beatDetectorState; // Текущее состояние детектора
    /**
     * Rises to follow each peak (capped at 1900) and is lowered by decreaseThreshold, never below
     * 20.
     */
    private double threshold = 0; // пороговая (детектируемая) велчина. Постоянно изменяется по мере изменения АЧТ
    /**
     * Low-pass filtered interval between beats, in the same time units as the sample times
     * (milliseconds, going by the rate formula).
     */
    private double beatPeriod = 0; // Период одного удара сердца
    private double lastMaxValue; // Полседнее максимальное зачение сигнала
    private double shareLastMaxValue;
    private int tsLastBeat; // Когда был удар сердца
    private double irValueWaitingState = 0;
    private double irValueFollowingSlopeState = 0;
    /**
     * Stores filtered beat periods, not raw intervals between beats.
     */
    private List<Double> rrIntervals = new LinkedList<>(); // RR интервалы
    /**
     * Keyed by sample time, so two beats at the same time keep only the later value.
     */
    private HashMap<Integer, Double> picksList = new HashMap<>();
    private List<Integer> picksTime = new LinkedList<>();
    private boolean isMAX30102;

    /*
    Данные для вычисления SpO2
     */
    private double dcIr = 0;
    private double dcRed = 0;
    private double acIr = 0;
    private double acRed = 0;
    private double sumIr = 0;
    private double sumRed = 0;
    private double sumPowIr = 0;
    private double sumPowRed = 0;
    private double ratio = 0;
    /**
     * Next write index into ir1500 and red1500.
     */
    private int countBufValue = 0;
    // Буферы накопления образцов для вычисления SpO2
    private final double[] ir1500 = new double[1500];
    private final double[] red1500 = new double[1500];



    /*
    Данные для приемного буфера образцов.
     */
    // Константы которые используются для фильтрации данных ЧСС
    private static final int BEATDETECTOR_INIT_HOLDOFF = 2000; // Количество миллисекунд первоначального удержания детектора для того, чтобы начать работу
    private static final int BEATDETECTOR_MASKING_HOLDOFF = 200; // Количество миллисекунд маскирования для избежания сигналов, обнаруженных как слишком высоких
    private static final double BEATDETECTOR_BPFILTER_ALPHA = 0.8; // Коэфициент фильтра нижних частот для порогового уровня
    public static final int BEATDETECTOR_MIN_THRESHOLD = 20; // Минимальное обнаруженое значение для всего диапазона сигнала
    /**
     * Caps the peak-following threshold so one spike cannot raise it without limit.
     */
    private static final int BEATDETECTOR_MAX_THRESHOLD = 1900; // Максимальное обнаруженное значение для всего сигнала
    /**
     * A sample must fall more than this below the tracked peak to count as a beat.
     */
    private static final int BEATDETECTOR_STEP_RESILIENCY = 30; // Критичное значение для того, чтобы избежать шума
    private static final double BEATDETECTOR_THRESHOLD_FALLOFF_TARGET = 0.3; // Негативное завышение
    private static final double BEATDETECTOR_THRESHOLD_DECAY_FACTOR = 0.99; // Порог спада, если для длительного времени не зафиксированно никаких ударов сердца
    private static final int BEATDETECTOR_INVALID_READOUT_DELAY = 2000; // Количество отсчетов, которое следует считать недействительным сигналом
    /**
     * Divides the beat period to give samples per beat for the threshold falloff.
     */
    private static final int BEATDETECTOR_SAMPLES_PERIOD = 20; // Время образца


    // Конструктор класса, где
    /*
    state - состояние детектора (см enum)
    threshold - начальный пороговый уровень
    beatPeriod - период удара сердца
    lastMaxValue - последнее максимальное значение сигнала
    tsLastBeat - время последнего удара сердца
     */
    public PulsOximetryCalculation(BeatDetectorState state, int threshold, double beatPeriod, double lastMaxValue, int tsLastBeat, boolean isMAX30102) {
        // StreamManager starts in INIT with threshold 20 and zero period, max value and last beat
        // time.
        beatDetectorState = state;
        this.threshold = threshold;
        this.beatPeriod = beatPeriod;
        this.lastMaxValue = lastMaxValue;
        this.tsLastBeat = tsLastBeat;
        this.isMAX30102 = isMAX30102;

    }

    /*
    Фунция поиска удара сердца.
    Когда приходит новый образец времени, функция вызывается с новым значением времени.
    Функция возваращает true, если детекитрован удар сердца, иначе false.
     */
    private boolean beatDetected(Double ir, int time) {
        // Stays true only on the sample that confirms a beat in MAYBE_DETECTED.
        boolean beatDetected = false; // Флаг, если найден удар сердца

        switch (beatDetectorState) {
            case BEATDETECTOR_STATE_INIT:
                // Ignores all samples until time exceeds 2000, letting the signal settle.
                if(time > PulsOximetryCalculation.BEATDETECTOR_INIT_HOLDOFF) {
                    beatDetectorState = PulsOximetryCalculation.BeatDetectorState.BEATDETECTOR_STATE_WAITING;
                }
                break;

            case BEATDETECTOR_STATE_WAITING:
                /*
                Ждем пока сингал пересечет пороговое значение. Если в это время появтися значение меньше,
                то пороговое значение уменьшится, в противном случае оно увеличится также
                 */
                if(ir > threshold) {
                    // The threshold jumps to the sample, then decreaseThreshold below lowers it
                    // within the same call.
                    threshold = Math.min(ir, PulsOximetryCalculation.BEATDETECTOR_MAX_THRESHOLD);
                    beatDetectorState = PulsOximetryCalculation.BeatDetectorState.BEATDETECTOR_STATE_FOLLOWING_SLOPE;
                }
                irValueWaitingState = ir;
                // Запуск расслабления (установка пороговой велчины так,что 1 и 2 удары не будут пропущены
                if ((time - tsLastBeat) > BEATDETECTOR_INVALID_READOUT_DELAY) {
                    beatPeriod = 0;
                    lastMaxValue = 0;
                }

                decreaseThreshold();
                break;

            case BEATDETECTOR_STATE_FOLLOWING_SLOPE:
                /*
                Запущено когда новое значение больше порогового.
                Отслеживаем МАХ и как только начнется переход в негативную скорость,
                происходит переход в драгое состояние.
                 */
                if(ir < threshold) {
                    beatDetectorState = BeatDetectorState.BEATDETECTOR_STATE_MAYBE_DETECTED;
                    // Records the first sample below the tracked peak.
                    irValueFollowingSlopeState = ir;
                } else {
                    // Отслеживание MAX
                    threshold = Math.min(ir, PulsOximetryCalculation.BEATDETECTOR_MAX_THRESHOLD);
                }
                break;

            case BEATDETECTOR_STATE_MAYBE_DETECTED:
                /*
                Проверка пиков+десноного пика, который соответствует по размеру чтобы быть отклоненным
                как удар сердца. Если обнаружен вслед за пропущеным ударом, детектор переходить для
                дополнения паузы, в противном случае оно переходит обратно в ожидание
                 */
                if((ir + PulsOximetryCalculation.BEATDETECTOR_STEP_RESILIENCY < threshold)) {
                    double delta;
                    beatDetected = true;

                    // Takes the sample that confirmed the fall, not the peak held in threshold.
                    lastMaxValue = ir;
                    shareLastMaxValue = ir;
                    picksList.put(time, lastMaxValue);
                    picksTime.add(time);

                    // Установка маскирующего периода. Избавление от двойного отсчета
                    beatDetectorState =  BeatDetectorState.BEATDETECTOR_STATE_MASKING;

                    // Фильтр нижней частоты, чтобы получить период удара
                    delta = time - tsLastBeat;
                    // Skips the period update when two beats share a time stamp or time runs
                    // backwards.
                    if(delta > 0) {
                        // Example: a previous period of 800 and a new interval of 1000 give
                        // 0.8*1000 + 0.2*800 = 960.
                        beatPeriod = PulsOximetryCalculation.BEATDETECTOR_BPFILTER_ALPHA * delta +
                                (1 - PulsOximetryCalculation.BEATDETECTOR_BPFILTER_ALPHA) * beatPeriod;
                        rrIntervals.add(beatPeriod);
                    }
                    // Обновление времени удара
                    tsLastBeat = time;
                } else {
                    beatDetectorState = BeatDetectorState.BEATDETECTOR_STATE_FOLLOWING_SLOPE;
                }
                break;

                // Удар сердца уже детектирован. Ждать пока сигнал снова не будет ниже, чем порог
            case BEATDETECTOR_STATE_MASKING:
                // Blocks new detections for 200 after a beat so one pulse is not counted twice.
                if(time - tsLastBeat > PulsOximetryCalculation.BEATDETECTOR_MASKING_HOLDOFF) {
                    beatDetectorState = BeatDetectorState.BEATDETECTOR_STATE_WAITING;
                }
                decreaseThreshold();
                break;

            default:
                break;
        }
        // Возвращаем флаг, обяызвающий о том, что удар сердца был обнаружен
        return beatDetected;
    }


    /*
    Функция для вычисления количества ударов в минуту (уд/мин.).
     */
    public double getHeartRate() {

        // Returns 0 until a first period exists, which also avoids dividing by zero.
        if (beatPeriod != 0) {
            if (!isMAX30102){
                // Example: a period of 800 gives 60000/800 = 75 beats per minute.
                return (1 / beatPeriod * 1000 * 60);
            } else {
                // With MAX30102 the period is doubled first: 800 gives 37.5.
                return (1 / (2.0 * beatPeriod) * 1000 * 60);
            }
        }
        return 0;
    }


    /*
    Функция, возвращающая максимальное количество ударов в минуту
    в зависимости от возраста
     */
    public double getMaxHeartRate(double age) {
        // Example: age 40 gives 190.
        return 220 - 0.75 * age;
    }


    /*
    Анализ нового образца.
    Функция вызывает процедуру обнаружение ударов (beatDetected)
     */
    public boolean addSample(double sample, int time) {
        // находим удар сердца и обновляем значение ЧСС
        return beatDetected(sample, time);
    }

    public void addSampleSpO2(double ir, double red, int time) {
        calculationSpo2(ir, red, time);
    }


    public double getSpO2() {
        // Before the first full 1500-sample block, ratio is 0 and this returns 109; a ratio of 1.0
        // gives 97.7.
        return 109 - 11.3 * ratio;
    }

    public  double getIrValueWaitingState() {
        return irValueWaitingState;
    }

    public  double getIrValueFollowingSlopeState() {
        return irValueFollowingSlopeState;
    }

    public List<Double> getRrIntervals() {
        if (!isMAX30102){
            // Returns the live internal list; later beats keep appending to it.
            return rrIntervals;
        } else {
            // For MAX30102 a new list is built with doubled values, matching the halved heart
            // rate.
            List<Double> doubledIntervals = new ArrayList<>();
            for (Double interval : rrIntervals) {
                doubledIntervals.add(interval * 2);
            }

            return doubledIntervals;
        }

    }

    public HashMap<Integer, Double> getPicksList() {
        // Returns the live map, not a copy.
        return picksList;
    }

    public List<Integer> getPicksTime() {
        return picksTime;
    }

    public double getShareLastMaxValue() {
        return shareLastMaxValue;
    }

    /*
       Процедура обработки значений.
     */
    private double calculationSpo2(double ir, double red, int time) {
        // The sample is stored before the full-buffer check, so index 1499 is part of the block.
        ir1500[countBufValue] = ir;
        red1500[countBufValue] = red;

        if (countBufValue == ir1500.length - 1) // Если прошли полный буфер
        {
            // Вычисление СКЗ и средню велчину
            for (int i = 0; i < ir1500.length; i++) {
                sumIr += ir1500[i];
                sumRed += red1500[i];
                sumPowRed += Math.pow(red1500[i], 2);
                sumPowIr += Math.pow(ir1500[i], 2);
            }
            dcIr = sumIr / ir1500.length;
            dcRed = sumRed / red1500.length;
            // AC is the root mean square of the samples about their mean (DC), over the whole
            // 1500-sample buffer.
            acIr = Math.sqrt(sumPowIr / ir1500.length - dcIr * dcIr);
            acRed = Math.sqrt(sumPowRed / red1500.length - dcRed * dcRed);
            ratio = (acRed / dcRed) / (acIr / dcIr);

            // Очистка данных
            dcIr = 0;
            dcRed = 0;
            acIr = 0;
            acRed = 0;
            sumIr = 0;
            sumRed = 0;
            sumPowIr = 0;
            sumPowRed = 0;

            //обнуление индекса буфера
            countBufValue = 0;
        } else {
            countBufValue++;
        }

        // Returns the last computed ratio, unchanged between full blocks.
        return ratio;
    }

    /*
    Функция для понижения порога в дополнение к последнему значению.
     */
    private void decreaseThreshold() {
        // Если значения валидны, то падаем до типичного размера, в противном случае медленно
        // уменьшаем до базовой линии.
        if (lastMaxValue > 0 && beatPeriod > 0) {
            // Example: a max of 1000 and a period of 800 lower the threshold by 1000*0.7/(800/20)
            // = 17.5 on each call.
            threshold -= lastMaxValue * (1 - PulsOximetryCalculation.BEATDETECTOR_THRESHOLD_FALLOFF_TARGET) / (beatPeriod / PulsOximetryCalculation.BEATDETECTOR_SAMPLES_PERIOD);
        } else {
            // Without a valid beat history the threshold decays by 1% on each call.
            threshold *= PulsOximetryCalculation.BEATDETECTOR_THRESHOLD_DECAY_FACTOR;
        }

        // Нам не нужно опускаться ниже минимальной амплитуды
        if (threshold < PulsOximetryCalculation.BEATDETECTOR_MIN_THRESHOLD) {
            threshold = PulsOximetryCalculation.BEATDETECTOR_MIN_THRESHOLD;
        }
    }
} //close PulsOxymetryCalculation
