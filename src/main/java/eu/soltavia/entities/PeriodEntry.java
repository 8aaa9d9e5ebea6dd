/*
 * Pairs a date range with the adherence report built for that period, both as public fields.
 */
package eu.soltavia.entities;

import eu.soltavia.utils.AdherenceReportBuilder;

public class PeriodEntry {
        public PeriodEntry(DateRange period, AdherenceReportBuilder.AdherenceReport item) {
            this.period = period;
            this.item = item;
        }

        public DateRange period;
        public AdherenceReportBuilder.AdherenceReport item;
}
