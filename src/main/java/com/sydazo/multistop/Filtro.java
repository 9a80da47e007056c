/*
 * Holds one filter condition as public strings: a field id, a logical operator and a second
 * operand.
 */
package com.sydazo.multistop;

public class Filtro {
    public String idCampo;
    public String operadorLogico;
    public String valorOperador2;

    public Filtro(String idCampo, String operadorLogico, String valorOperador2) {
        this.idCampo = idCampo;
        this.operadorLogico = operadorLogico;
        this.valorOperador2 = valorOperador2;
    }
}
