/*
 * Runs the converter page: a keypad builds a decimal amount as text in fromText, two spinners pick
 * the source and target currencies, and convert writes the result into toText. Rates come from the
 * activity's currency list, read in onActivityCreated. Each currency is turned into a per-unit
 * value, middle divided by parity, before the cross rate is taken. freshInput marks the amount as
 * replaceable; it is set after a conversion or a full backspace, so the next key starts a new
 * number instead of appending. Spinner changes, the calculate and swap buttons, and setup all call
 * convert, and the amount and spinner positions are kept across recreation.
 */
package lista.kursna.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import lista.kursna.android.MainActivity;
import lista.kursna.android.R;
import lista.kursna.android.entity.CurrencyItem;

import unnamed.CurrencyUtils;

public class CalcFragment extends Fragment {
    private TextView fromText;
    private TextView toText;
    private Spinner fromSpinner;
    private Spinner toSpinner;
    private ArrayList<CurrencyItem> currencies;
    /**
     * True while the shown amount should be replaced by the next key rather than extended; it
     * starts true so the first key replaces whatever the layout shows.
     */
    private boolean freshInput = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, but the views are still recreated, so
        // onCreateView reassigns every view field.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_calc, container, false);

        // initialize variables
        fromText = view.findViewById(R.id.txtFrom);
        toText = view.findViewById(R.id.txtTo);
        fromSpinner = view.findViewById(R.id.spinFrom);
        toSpinner = view.findViewById(R.id.spinTo);

        // Both spinners convert on every selection, including selections made by setSelection
        // during setup and swap.
        fromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                convert();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        toSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                convert();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // number buttons
        view.findViewById(R.id.pushOne).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every digit key and the dot key run these same steps with only appendText
                // changed. The limit is checked on the shown text, even when freshInput means that
                // text will be replaced. A fresh amount starts from "", so pressing 1 after a
                // result shows "1".
                if (fromText.length() < 9) {
                    String appendText = "1";
                    String oldText = freshInput ? "" : (String) fromText.getText();
                    if (!appendText.equals(".") || !oldText.contains(".")) {
                        String inputText = oldText + appendText;
                        if (inputText.startsWith(".")) {
                            inputText = "0" + inputText;
                        }
                        fromText.setText(inputText);
                        freshInput = false;
                    }
                }
            }
        });
        view.findViewById(R.id.pushTwo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromText.length() < 9) {
                    String appendText = "2";
                    String oldText = freshInput ? "" : (String) fromText.getText();
                    if (!appendText.equals(".") || !oldText.contains(".")) {
                        String inputText = oldText + appendText;
                        if (inputText.startsWith(".")) {
                            inputText = "0" + inputText;
                        }
                        fromText.setText(inputText);
                        freshInput = false;
                    }
                }
            }
        });
        view.findViewById(R.id.pushThree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromText.length() < 9) {
                    String appendText = "3";
                    String oldText = freshInput ? "" : (String) fromText.getText();
                    if (!appendText.equals(".") || !oldText.contains(".")) {
                        String inputText = oldText + appendText;
                        if (inputText.startsWith(".")) {
                            inputText = "0" + inputText;
                        }
                        fromText.setText(inputText);
                        freshInput = false;
                    }
                }
            }
        });
        view.findViewById(R.id.pushFour).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromText.length() < 9) {
                    String appendText = "4";
                    String oldText = freshInput ? "" : (String) fromText.getText();
                    if (!appendText.equals(".") || !oldText.contains(".")) {
                        String inputText = oldText + appendText;
                        if (inputText.startsWith(".")) {
                            inputText = "0" + inputText;
                        }
                        fromText.setText(inputText);
                        freshInput = false;
                    }
                }
            }
        });
        view.findViewById(R.id.pushFive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromText.length() < 9) {
                    String appendText = "5";
                    String oldText = freshInput ? "" : (String) fromText.getText();
                    if (!appendText.equals(".") || !oldText.contains(".")) {
                        String inputText = oldText + appendText;
                        if (inputText.startsWith(".")) {
                            inputText = "0" + inputText;
                        }
                        fromText.setText(inputText);
                        freshInput = false;
                    }
                }
            }
        });
        view.findViewById(R.id.pushSix).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromText.length() < 9) {
                    String appendText = "6";
                    String oldText = freshInput ? "" : (String) fromText.getText();
                    if (!appendText.equals(".") || !oldText.contains(".")) {
                        String inputText = oldText + appendText;
                        if (inputText.startsWith(".")) {
                            inputText = "0" + inputText;
                        }
                        fromText.setText(inputText);
                        freshInput = false;
                    }
                }
            }
        });
        view.findViewById(R.id.pushSeven).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromText.length() < 9) {
                    String appendText = "7";
                    String oldText = freshInput ? "" : (String) fromText.getText();
                    if (!appendText.equals(".") || !oldText.contains(".")) {
                        String inputText = oldText + appendText;
                        if (inputText.startsWith(".")) {
                            inputText = "0" + inputText;
                        }
                        fromText.setText(inputText);
                        freshInput = false;
                    }
                }
            }
        });
        view.findViewById(R.id.pushEight).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromText.length() < 9) {
                    String appendText = "8";
                    String oldText = freshInput ? "" : (String) fromText.getText();
                    if (!appendText.equals(".") || !oldText.contains(".")) {
                        String inputText = oldText + appendText;
                        if (inputText.startsWith(".")) {
                            inputText = "0" + inputText;
                        }
                        fromText.setText(inputText);
                        freshInput = false;
                    }
                }
            }
        });
        view.findViewById(R.id.pushNine).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromText.length() < 9) {
                    String appendText = "9";
                    String oldText = freshInput ? "" : (String) fromText.getText();
                    if (!appendText.equals(".") || !oldText.contains(".")) {
                        String inputText = oldText + appendText;
                        if (inputText.startsWith(".")) {
                            inputText = "0" + inputText;
                        }
                        fromText.setText(inputText);
                        freshInput = false;
                    }
                }
            }
        });
        view.findViewById(R.id.pushZero).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromText.length() < 9) {
                    String appendText = "0";
                    String oldText = freshInput ? "" : (String) fromText.getText();
                    if (!appendText.equals(".") || !oldText.contains(".")) {
                        String inputText = oldText + appendText;
                        if (inputText.startsWith(".")) {
                            inputText = "0" + inputText;
                        }
                        fromText.setText(inputText);
                        freshInput = false;
                    }
                }
            }
        });
        view.findViewById(R.id.pushDot).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fromText.length() < 9) {
                    String appendText = ".";
                    String oldText = freshInput ? "" : (String) fromText.getText();
                    // A dot is refused when the amount already has one; for digit keys the first
                    // test is already true. A dot on a fresh amount gives ".", which becomes "0.";
                    // on "12" it gives "12.".
                    if (!appendText.equals(".") || !oldText.contains(".")) {
                        String inputText = oldText + appendText;
                        if (inputText.startsWith(".")) {
                            inputText = "0" + inputText;
                        }
                        fromText.setText(inputText);
                        freshInput = false;
                    }
                }
            }
        });
        view.findViewById(R.id.pushBackspace).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is never left empty: deleting "5" gives "" and then "0", which the
                // next key replaces.
                if (fromText.length() > 0) {
                    fromText.setText(fromText.getText().subSequence(0, fromText.length() - 1));
                }
                if (fromText.length() == 0) {
                    fromText.setText("0");
                    freshInput = true;
                }
            }
        });

        // calculate and swap buttons
        view.findViewById(R.id.pushCalc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recomputes from the current amount; when the two currencies differ, convert sets
                // freshInput so the next key starts a new amount.
                convert();
            }
        });

        view.findViewById(R.id.pushSwap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the two spinner positions through a temporary and then converts;
                // setSelection can also trigger the spinner listeners, which call convert as well.
                int pos = fromSpinner.getSelectedItemPosition();
                fromSpinner.setSelection(toSpinner.getSelectedItemPosition());
                toSpinner.setSelection(pos);

                convert();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Keeps a reference to the list the activity holds right now; a later load assigns a new
        // list to the activity field, and this field only follows when onActivityCreated runs
        // again.
        currencies = ((MainActivity) getActivity()).currencies;
        // Restored values use the same keys as onSaveInstanceState; without saved state only the
        // source spinner is moved to 1 and the target stays on its first entry.
        if (savedInstanceState != null) {
            fromText.setText(savedInstanceState.getString("from", "0"));
            fromSpinner.setSelection(savedInstanceState.getInt("spinFrom", 1));
            toSpinner.setSelection(savedInstanceState.getInt("spinTo", 0));
        } else {
            fromSpinner.setSelection(1);
        }

        // Fills toText for the restored or default pair right away.
        convert();
    }

    private void convert() {
        try {
            double inputValue = Double.valueOf((String) fromText.getText());
            // Spinner positions index R.array.calc, so the spinner entries and this array must
            // list currencies in the same order.
            String[] currencyCodes = getResources().getStringArray(R.array.calc);
            String fromCurrencyCode = currencyCodes[fromSpinner.getSelectedItemPosition()];
            String toCurrencyCode = currencyCodes[toSpinner.getSelectedItemPosition()];
            // The same currency on both sides copies the amount text unchanged and leaves
            // freshInput as it was.
            if (fromCurrencyCode.equals(toCurrencyCode)) {
                toText.setText(fromText.getText());
            } else {
                double fromCurrencyValue = 1;
                double toCurrencyValue = 1;
                // A code with no matching item keeps the factor 1. The else-if is enough because
                // the two codes differ here, so one item cannot match both.
                for (int i = 0; i < currencies.size(); i++) {
                    CurrencyItem currency = currencies.get(i);
                    if (currency.iso.equals(fromCurrencyCode)) {
                        fromCurrencyValue = currency.middle / currency.parity;
                    } else if (currency.iso.equals(toCurrencyCode)) {
                        toCurrencyValue = currency.middle / currency.parity;
                    }
                }
                // Cross rate from per-unit values: a source item with middle 117.5 and parity 1
                // (117.5 per unit) and a target with middle 80 and parity 100 (0.8 per unit) turn
                // an amount of 2 into 117.5 / 0.8 * 2 = 293.75 before rounding.
                double output = (fromCurrencyValue / toCurrencyValue) * inputValue;
                // round amount
                output = CurrencyUtils.roundRate(output);
                toText.setText(String.valueOf(output));
                // A shown result makes the amount replaceable, so the next key starts a new
                // number.
                freshInput = true;
            }
        } catch (Exception e) {
            // invalid input is ignored
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read in onActivityCreated.
        outState.putString("from", fromText.getText().toString());
        outState.putInt("spinFrom", fromSpinner.getSelectedItemPosition());
        outState.putInt("spinTo", toSpinner.getSelectedItemPosition());
    }
}
