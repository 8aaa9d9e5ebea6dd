/*
 * Holds five integer answers, one per numbered question, as public fields.
 */
package eu.soltavia.entities;

public class Answer {
    public int question1,question2,question3,question4,question5;
}
